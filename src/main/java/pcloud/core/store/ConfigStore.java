package pcloud.core.store;

import org.json.JSONObject;

/**
 * The configuration of one group (its folders), kept in the data folder.
 */
public class ConfigStore {

	public static ConfigStore forUser(String groupId) {
		throw new UnsupportedOperationException("Device state");
	}

	/** The key that PUT /install must be given during this run. */
	public static long getKey() {
		throw new UnsupportedOperationException("Device state");
	}

	/** The stored configuration, null when there is none. */
	public JSONObject getJson() {
		throw new UnsupportedOperationException("Device state");
	}

	public String getFolderPath() {
		throw new UnsupportedOperationException("Device state");
	}
}
