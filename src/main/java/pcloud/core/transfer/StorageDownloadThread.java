package pcloud.core.transfer;

import java.io.File;
import java.util.Collections;

/**
 * Downloads one file from cloud storage to its local destination path.
 */
public class StorageDownloadThread extends TransmitThread {

	private ContentBean content;

	public StorageDownloadThread(String groupId) {
		super(groupId);
	}

	public void setContent(ContentBean content) {
		this.content = content;
	}

	/** Makes the file the one content of the transfer and its folder. Returns "OK" or -70637A when the folder cannot be made. */
	public String prepare() {
		setContents(Collections.singletonList(content));
		File folder = new File(content.getFilePath()).getParentFile();
		return folder.isDirectory() || folder.mkdirs() ? "OK" : "-70637A";
	}
}
