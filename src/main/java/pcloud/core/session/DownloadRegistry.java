package pcloud.core.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The download-and-action sessions of each group, kept in memory as JSON objects that callers edit in
 * place, the worker thread of each session, and the downloads in progress keyed by cache file name.
 */
public class DownloadRegistry {

	/** Cache file name to the tmp file name or the id of the session that is downloading it. */
	public static final Map<String, String> activeDownloads = Collections.synchronizedMap(new HashMap<String, String>());

	/** Group id to its sessions by id. */
	static final Map<String, Map<String, JSONObject>> sessions = new HashMap<String, Map<String, JSONObject>>();

	static final Map<String, Thread> workers = new HashMap<String, Thread>();

	public static void markInProgress(String cacheFileName, String tmpFileName) {
		activeDownloads.put(cacheFileName, tmpFileName);
	}

	/** Returns the value that was removed, or null. */
	public static String clearInProgress(String cacheFileName) {
		return activeDownloads.remove(cacheFileName);
	}

	public static String newSessionId() {
		return UUID.randomUUID().toString();
	}

	public static synchronized void createSession(String id, String controllerId, String sourceId, String targetId,
			String controllerName, String sourceName, String targetName, int fileCount, String storageType,
			String groupId) {
		JSONObject session = new JSONObject();
		session.put("id", id);
		session.put("status", "INIT");
		session.put("controllerId", controllerId);
		session.put("sourceId", sourceId);
		session.put("targetId", targetId);
		session.put("controllerName", controllerName);
		session.put("sourceName", sourceName);
		session.put("targetName", targetName);
		session.put("fileCount", fileCount);
		session.put("storageType", storageType);
		Map<String, JSONObject> group = sessions.get(groupId);
		if (group == null) {
			group = new LinkedHashMap<String, JSONObject>();
			sessions.put(groupId, group);
		}
		group.put(id, session);
	}

	/** The live session, or null. */
	public static synchronized JSONObject getSession(String id, String groupId) {
		Map<String, JSONObject> group = sessions.get(groupId);
		return group == null ? null : group.get(id);
	}

	/** Sessions are edited in place in memory, so there is nothing to write. */
	public static void saveSession(String id, String groupId) {
	}

	public static synchronized JSONObject findByContentUrl(String contentUrl, String groupId) {
		Map<String, JSONObject> group = sessions.get(groupId);
		if (group != null) {
			for (JSONObject session : group.values()) {
				if (contentUrl.equals(session.optString("contentUrl", null))) {
					return session;
				}
			}
		}
		return null;
	}

	public static synchronized void removeSession(String id, String groupId) {
		Map<String, JSONObject> group = sessions.get(groupId);
		if (group != null && id != null) {
			group.remove(id);
		}
	}

	/** The sessions of a group, all of them when status is null. */
	public static synchronized JSONArray listSessions(String status, String groupId) {
		JSONArray list = new JSONArray();
		Map<String, JSONObject> group = sessions.get(groupId);
		if (group != null) {
			for (JSONObject session : group.values()) {
				if (status == null || status.equals(session.optString("status"))) {
					list.put(session);
				}
			}
		}
		return list;
	}

	public static synchronized void attachThread(String id, Thread worker) {
		workers.put(id, worker);
	}

	public static synchronized Thread findWorker(String id) {
		return workers.get(id);
	}

	/** The workers of the sessions of a group. */
	public static synchronized List<Thread> workersOf(String groupId) {
		List<Thread> list = new ArrayList<Thread>();
		Map<String, JSONObject> group = sessions.get(groupId);
		if (group != null) {
			for (String id : group.keySet()) {
				Thread worker = workers.get(id);
				if (worker != null) {
					list.add(worker);
				}
			}
		}
		return list;
	}
}
