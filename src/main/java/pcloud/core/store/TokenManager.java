/*
 * Keeps the signed-in accounts as one JSON object, group id to account, in a file of the data
 * folder. Each account method reads the whole file, and the writing ones edit that copy and write
 * it all back, under the singleton's lock.
 */
package pcloud.core.store;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.system.PlayerSettings;

/**
 * The accounts that signed in on this PC, by group id, with what POST /connection gave for them
 * (UserPortal, token, authType), kept in accounts.json of the data folder.
 */
public class TokenManager {
	private static Logger logger = LoggerFactory.getLogger(TokenManager.class);

	private static final TokenManager instance = new TokenManager();

	public static TokenManager getInstance() {
		return instance;
	}

	private static File file() {
		return new File(PlayerSettings.dataDir, "accounts.json");
	}

	private JSONObject read() throws IOException {
		// A missing file reads as an empty object, so the first putAccount makes the file.
		File file = file();
		return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
				: new JSONObject();
	}

	private void write(JSONObject accounts) throws IOException {
		// Makes the data folder first, then replaces the file with the whole map, indented by two.
		file().getParentFile().mkdirs();
		Files.write(file().toPath(), accounts.toString(2).getBytes(StandardCharsets.UTF_8));
	}

	public synchronized ArrayList<String> getAccountIds() throws IOException {
		return new ArrayList<String>(read().keySet());
	}

	/** The account of the group, empty when there is none. */
	public synchronized JSONObject getAccount(String guid) {
		try {
			// A null id, an unknown id and a read failure all give an empty object, so callers
			// cannot tell them apart.
			JSONObject account = guid == null ? null : read().optJSONObject(guid);
			return account == null ? new JSONObject() : account;
		} catch (IOException e) {
			logger.error("cannot read the accounts: " + e.getMessage());
			return new JSONObject();
		}
	}

	public synchronized boolean hasAccount(String guid) {
		// An account stored as an empty object counts as absent.
		return getAccount(guid).length() > 0;
	}

	public synchronized void putAccount(String guid, JSONObject account) throws IOException {
		JSONObject accounts = read();
		accounts.put(guid, account);
		write(accounts);
	}

	public synchronized void removeAccount(String guid) throws IOException {
		JSONObject accounts = read();
		if (guid != null && accounts.remove(guid) != null) {
			write(accounts);
		}
	}
}
