package pcloud.core.transfer;

/**
 * One transfer and the download session that reports it.
 */
public class TransferInfo {

	private String sessionId;

	/** Creates the transfer and registers its session. */
	public static TransferInfo create(String fromId, String toId, String sourceId, String sourceKind, String targetKind,
			String category, int code, String groupId) {
		throw new UnsupportedOperationException("Download and action");
	}

	public String getSessionId() {
		return sessionId;
	}
}
