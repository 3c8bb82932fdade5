package pcloud.core.download;

/**
 * What a {@link DownloadThread} does when it ends: on success it moves the temp file to its cache name,
 * completes the session and, for OPEN_CONTENT, has the tray agent open the file; else it drops the temp
 * file and fails the session.
 */
public class DownloadTask {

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
}
