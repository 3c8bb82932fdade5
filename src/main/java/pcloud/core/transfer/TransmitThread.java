package pcloud.core.transfer;

import java.util.List;

/**
 * Transfers a batch of files from cloud storage to this PC, reporting into the session of its transfer.
 */
public class TransmitThread extends Thread {

	protected final String groupId;
	protected TransferInfo transferInfo;
	protected List<ContentBean> contents;
	protected String option;
	protected String authType;
	/** The request came from a link client (HomeSync, SamsungLink). */
	protected boolean linkClient;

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

	@Override
	public void run() {
		throw new UnsupportedOperationException("Download and action");
	}

	/** Stops the transfer. */
	public void shutdown() {
		throw new UnsupportedOperationException("Download and action");
	}
}
