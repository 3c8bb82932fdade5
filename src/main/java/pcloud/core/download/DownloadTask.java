package pcloud.core.download;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.action.ActionClient;
import link.util.system.PlayerSettings;
import pcloud.core.session.DownloadRegistry;

/**
 * What a {@link DownloadThread} does when it ends: on success it moves the temp file to its cache name,
 * completes the session and, for OPEN_CONTENT, has the tray agent open the file; else it drops the temp
 * file and fails the session.
 */
public class DownloadTask {
	private static Logger logger = LoggerFactory.getLogger(DownloadTask.class);

	private final String sessionId;
	/** The action of the request, e.g. OPEN_CONTENT. */
	private final String action;
	private final String saveFileName;
	private final String tempFileName;
	private final String groupId;

	public DownloadTask(String sessionId, String action, String saveFileName, String tempFileName, String groupId) {
		this.sessionId = sessionId;
		this.action = action;
		this.saveFileName = saveFileName;
		this.tempFileName = tempFileName;
		this.groupId = groupId;
	}

	/** Called by the thread when the download ended, done when the whole file came. */
	void finished(boolean done) {
		File temp = new File(PlayerSettings.cacheDir, tempFileName);
		File saved = new File(PlayerSettings.cacheDir, saveFileName);
		JSONObject session = DownloadRegistry.getSession(sessionId, groupId);
		if (done) {
			try {
				Files.move(temp.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				logger.error("cannot move " + temp + " to " + saved + ": " + e.getMessage());
				done = false;
			}
		}
		if (!done) {
			temp.delete();
		}
		if (session != null) {
			session.put("status", done ? "COMPLETED" : "FAILED");
			DownloadRegistry.saveSession(sessionId, groupId);
		}
		DownloadRegistry.activeDownloads.remove(saveFileName, sessionId);
		logger.info("session " + sessionId + (done ? " completed " : " failed ") + saved.getName());
		if (done && "OPEN_CONTENT".equals(action)) {
			JSONObject result = ActionClient.send("FILE_PLAY", saved.getAbsolutePath());
			logger.info("FILE_PLAY " + saved + ": " + result);
		}
	}
}
