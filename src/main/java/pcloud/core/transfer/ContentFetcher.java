package pcloud.core.transfer;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.download.DownloadThread;
import pcloud.core.session.DownloadRegistry;
import pcloud.core.store.TokenManager;
import pcloud.net.http.client.PeerHttpClient;

/**
 * Fetches content from cloud storage, and stops the transfers of a group.
 */
public class ContentFetcher {

	private static Logger logger = LoggerFactory.getLogger(ContentFetcher.class);

	/**
	 * Downloads one storage item into dest: GET {StorageGateway}/files/<id>?SPName=..&UserID=.. with the
	 * headers token and authType, the storage gateway being the one that the group's POST /connection named.
	 * Returns "OK" or the error code -706390.
	 */
	public static String fetch(ContentBean content, File dest, boolean fromLinkClient) {
		String gateway = TokenManager.getInstance().getAccount(content.getGroupId()).optString("StorageGateway", "");
		try {
			if (gateway.isEmpty()) {
				throw new IOException("the group " + content.getGroupId() + " has no storage gateway");
			}
			String url = gateway + "/files/" + encode(content.getPath()) + "?SPName=" + encode(content.getProviderName())
					+ "&UserID=" + encode(content.getProviderAccount());
			PeerHttpClient.download(url, dest, "token", String.valueOf(content.getToken()), "authType",
					fromLinkClient ? "osp2" : String.valueOf(content.getAuthType()));
			return "OK";
		} catch (IOException e) {
			logger.error("cannot fetch " + content.getPath() + " from the storage: " + e.getMessage());
			return "-706390";
		}
	}

	/** The value encoded for a URL path or query. */
	static String encode(String value) throws IOException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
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
