package pcloud.core.transfer;

import pcloud.core.session.DownloadRegistry;

/**
 * Watches the transfers that run for a group.
 */
public class TransferMonitor {

	/** The number of workers of the group's sessions that still run. */
	public static long getActiveTransferCount(String groupId) {
		long count = 0;
		for (Thread worker : DownloadRegistry.workersOf(groupId)) {
			if (worker.isAlive()) {
				count++;
			}
		}
		return count;
	}
}
