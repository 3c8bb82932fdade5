package pcloud.core.transfer;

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

	/** Checks that the download can start. Returns "OK" or an error code. */
	public String prepare() {
		throw new UnsupportedOperationException("Download and action");
	}
}
