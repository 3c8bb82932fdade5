package pcloud.core.transfer;

import pcloud.core.session.DownloadRegistry;

/**
 * One transfer and the download session that reports it.
 */
public class TransferInfo {

	private String sessionId;

	/** Creates the transfer and registers its session, with the status INIT. */
	public static TransferInfo create(String fromId, String toId, String sourceId, String sourceKind, String targetKind,
			String category, int code, String groupId) {
		TransferInfo info = new TransferInfo();
		info.sessionId = DownloadRegistry.newSessionId();
		DownloadRegistry.createSession(info.sessionId, fromId, sourceId, toId, sourceKind, category, targetKind, 1,
				category, groupId);
		return info;
	}

	public String getSessionId() {
		return sessionId;
	}
}
