package pcloud.core.transfer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.action.ActionClient;
import pcloud.core.image.ImageResizer;
import pcloud.core.session.DownloadRegistry;

/**
 * Transfers a batch of files from cloud storage to this PC, reporting into the session of its transfer.
 */
public class TransmitThread extends Thread {
	private static Logger logger = LoggerFactory.getLogger(TransmitThread.class);

	protected final String groupId;
	protected TransferInfo transferInfo;
	protected List<ContentBean> contents;
	protected String option;
	protected String authType;
	/** The request came from a link client (HomeSync, SamsungLink). */
	protected boolean linkClient;
	private volatile boolean stopped;

	public TransmitThread(String groupId) {
		this.groupId = groupId;
	}

	public void setTransferInfo(TransferInfo transferInfo) {
		this.transferInfo = transferInfo;
	}

	public void setContents(List<ContentBean> contents) {
		this.contents = contents;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public void setLinkClient(boolean linkClient) {
		this.linkClient = linkClient;
	}

	/**
	 * Fetches each file into a .tmp beside its destination, fits and turns an image as the request asked, then
	 * gives it its name (and, for OPEN_CONTENT, has the tray agent open it); the session ends COMPLETED, or FAILED
	 * at the first file that fails.
	 */
	@Override
	public void run() {
		boolean done = true;
		for (ContentBean content : contents) {
			File dest = new File(content.getFilePath());
			File temp = new File(dest.getPath() + ".tmp");
			done = !stopped && "OK".equals(ContentFetcher.fetch(content, temp, linkClient)) && !stopped;
			try {
				if (done) {
					ByteArrayOutputStream image = new ByteArrayOutputStream();
					if (ImageResizer.transform(temp, dest.getName(), content.resize, content.rotation, content.orientation, image)) {
						Files.write(temp.toPath(), image.toByteArray());
					}
					Files.move(temp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				logger.error("cannot move " + temp + " to " + dest + ": " + e.getMessage());
				done = false;
			}
			if (!done) {
				temp.delete();
				break;
			}
			if ("OPEN_CONTENT".equals(content.action)) {
				logger.info("FILE_PLAY " + dest + ": " + ActionClient.send("FILE_PLAY", dest.getAbsolutePath()));
			}
		}
		JSONObject session = DownloadRegistry.getSession(transferInfo.getSessionId(), groupId);
		if (!stopped && session != null) {
			session.put("status", done ? "COMPLETED" : "FAILED");
			DownloadRegistry.saveSession(transferInfo.getSessionId(), groupId);
		}
		logger.info("transfer " + transferInfo.getSessionId() + (stopped ? " stopped" : done ? " completed" : " failed"));
	}

	/** Stops the transfer: the file being fetched is dropped and the next ones are not fetched. */
	public void shutdown() {
		stopped = true;
	}
}
