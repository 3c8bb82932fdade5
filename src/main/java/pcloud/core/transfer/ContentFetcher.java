package pcloud.core.transfer;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.download.DownloadThread;
import pcloud.core.session.DownloadRegistry;

/**
 * Fetches content from cloud storage, and stops the transfers of a group.
 */
public class ContentFetcher {

	private static Logger logger = LoggerFactory.getLogger(ContentFetcher.class);

	/** Downloads one storage item into dest. Returns "OK" or an error code. */
	public static String fetch(ContentBean content, File dest, boolean fromLinkClient) {
		throw new UnsupportedOperationException("Download and action");
	}

	/** Stops the running workers of the group's sessions, as DELETE /downloadAndAction/sessions/{id} does. */
	public static void stopAllTransfers(String groupId) throws InterruptedException {
		for (Thread worker : DownloadRegistry.workersOf(groupId)) {
			if (!worker.isAlive()) {
				continue;
			}
			logger.info("Stop transfer " + worker.getName());
			if (worker instanceof DownloadThread) {
				((DownloadThread) worker).cancel();
				worker.join();
			} else if (worker instanceof TransmitThread) {
				((TransmitThread) worker).shutdown();
				worker.interrupt();
			}
		}
	}
}
