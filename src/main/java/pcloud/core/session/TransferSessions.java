package pcloud.core.session;

import java.util.Map;

import org.json.JSONObject;

/**
 * The transfer sessions of a group, as {@link DownloadRegistry} holds them.
 */
public class TransferSessions {

	/** Forgets the sessions of a group, their workers and their downloads in progress. Stop the workers first. */
	public static void clear(String groupId) {
		synchronized (DownloadRegistry.class) {
			Map<String, JSONObject> group = DownloadRegistry.sessions.remove(groupId);
			if (group == null) {
				return;
			}
			for (Map.Entry<String, JSONObject> entry : group.entrySet()) {
				DownloadRegistry.workers.remove(entry.getKey());
				String cacheFileName = entry.getValue().optString("cacheFileName", null);
				if (cacheFileName != null) {
					DownloadRegistry.activeDownloads.remove(cacheFileName, entry.getKey());
				}
			}
		}
	}
}
