package pcloud.core.client;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.common.VersionChecker;
import link.util.common.VersionInfo;
import link.util.system.MacAddressManager;
import pcloud.core.device.DeviceInfoManager;
import pcloud.core.relay.RelayService;
import pcloud.core.store.ConfigStore;
import pcloud.core.store.TokenManager;
import pcloud.db.MediaDatabase;
import pcloud.net.http.client.PeerHttpClient;
import sconnect.system.OS;

/**
 * The state of this PC as a client of its account's cloud: the connection, the account, the group and
 * peer ids, the folders of each group and the device settings.
 * Settings (system properties): pcloud.defaultFolder, the folder that a group shares and saves into until
 * it sets its own (default: the folder pCloud under the user's home); pcloud.shutdownCommand and
 * pcloud.sleepCommand, the OS commands that shut the PC down ({seconds} stands for the delay) and put it
 * to sleep.
 */
public class AllSharePlayClient {
	private static Logger logger = LoggerFactory.getLogger(AllSharePlayClient.class);

	/** The parameters of the current connection, null while no connection was made. */
	private static volatile JSONObject connection;
	/** The group of the current connection, null while signed out. */
	private static volatile String currentGroup;
	private static volatile String powerSaveMode = "OFF";
	private static volatile String remoteWakeupMode = "OFF";
	private static volatile boolean pcType;
	private static volatile boolean sppValid;
	private static final AtomicInteger transfers = new AtomicInteger();

	public static JSONObject getConnection() {
		return connection;
	}

	/**
	 * Registers this peer with the presence server of a POST /connection body, when it names one, and keeps
	 * the connection; "OK", "FAIL", "REG_FAIL" (presence refuses, nothing is kept) or "IO_FAIL" (presence
	 * cannot be reached, the connection is kept).
	 */
	public static synchronized String createConnection(JSONObject body, boolean isNAT) {
		String guid = body.optString("GUID", "");
		if (guid.isEmpty()) {
			guid = body.optString("groupId", "");
		}
		JSONObject kept = new JSONObject(body.toString()).put("GUID", guid).put("relay", "ON");
		String presence = kept.optString("presenceServer", "");
		String result = "OK";
		if (!presence.isEmpty()) {
			try {
				RelayService.register(kept);
			} catch (HttpResponseException e) {
				logger.error("the presence server " + presence + " refused peer " + kept.optString("peerId") + ": "
						+ e.getStatusCode() + " " + e.getReasonPhrase());
				return "REG_FAIL";
			} catch (IOException e) {
				logger.error("cannot reach the presence server " + presence + ": " + e.getMessage());
				result = "IO_FAIL";
			}
		}
		try {
			TokenManager.getInstance().putAccount(guid, kept);
		} catch (IOException e) {
			logger.error("cannot keep the account of " + guid + ": " + e.getMessage());
			return "FAIL";
		}
		connection = kept;
		currentGroup = guid;
		logger.info("connected as peer " + kept.optString("peerId") + " of group " + guid + ", NAT " + isNAT
				+ (presence.isEmpty() ? ", no presence server" : ", presence " + presence + ": " + result));
		return result;
	}

	public static void updateGuid(String guid) {
		if (guid != null && !guid.isEmpty()) {
			currentGroup = guid;
		}
	}

	/** Closes the connection of the group: this peer leaves the group's presence list, and the connection ends. */
	public static synchronized void connect(String groupId) {
		if (connection != null && connection.getString("GUID").equals(groupId)) {
			connection = null;
		}
		leavePresence(groupId);
		logger.info("closed the connection of group " + groupId);
	}

	/** Sets the relay of the group's connection, ON or OFF, and registers this peer with presence again. */
	public static synchronized void setRelay(String groupId, String relay) throws IOException {
		JSONObject c = connection;
		if (c == null || !c.has("presenceServer") || !c.getString("GUID").equals(groupId)) {
			throw new IOException("the group " + groupId + " has no connection to a presence server");
		}
		JSONObject changed = new JSONObject(c.toString()).put("relay", relay);
		RelayService.register(changed);
		TokenManager.getInstance().putAccount(groupId, changed);
		connection = changed;
	}

	/** Takes this peer off the presence list of the group's account, when it has a presence server. */
	private static void leavePresence(String groupId) {
		JSONObject account = TokenManager.getInstance().getAccount(groupId);
		if (!account.optString("presenceServer", "").isEmpty()) {
			try {
				RelayService.leave(account);
			} catch (IOException e) {
				logger.error("cannot leave the presence list of " + groupId + ": " + e.getMessage());
			}
		}
	}

	/** The group id of a request: the GUID header, else the GUID query parameter, else the current group. */
	public static String getGroupId(HttpServletRequest request) {
		String id = request.getHeader("GUID");
		if ((id == null || id.isEmpty()) && request.getQueryString() != null) {
			// Read from the query string alone: getParameter would also read a form body.
			for (String pair : request.getQueryString().split("&")) {
				if (pair.startsWith("GUID=")) {
					try {
						id = URLDecoder.decode(pair.substring(5), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return id == null || id.isEmpty() ? currentGroup : id;
	}

	/** The peer id of this PC, "" when unknown. */
	public static String getLocalPeerId() {
		return connectionValue("peerId", "");
	}

	/** The peer id of this PC, null while signed out. */
	public static String getCurrentPeerId() {
		return connectionValue("peerId", null);
	}

	/** The signed-in account. */
	public static String getUserId() {
		return connectionValue("userId", null);
	}

	/** The current group. */
	public static String getCurrentUserId() {
		return currentGroup;
	}

	/** The group id of an account, the current group when none is named, null when none is known. */
	public static String resolveUserId(String userId) {
		if (userId == null || userId.isEmpty()) {
			return currentGroup;
		}
		try {
			for (String guid : TokenManager.getInstance().getAccountIds()) {
				if (userId.equals(TokenManager.getInstance().getAccount(guid).optString("userId"))) {
					return guid;
				}
			}
		} catch (IOException e) {
			logger.error("cannot read the accounts: " + e.getMessage());
		}
		return null;
	}

	/** The login session key of the group, null or "" while not logged in. */
	public static String getSessionKey(String groupId) {
		return TokenManager.getInstance().hasAccount(groupId) ? groupId : null;
	}

	public static boolean getLoginStatus() {
		return connection != null;
	}

	public static String getVersionServer() {
		return connectionValue("VersionServer", null);
	}

	public static String getCodecServer() {
		return connectionValue("CodecServer", null);
	}

	public static String getStorageGateway() {
		return connectionValue("StorageGateway", null);
	}

	public static String getUserPortal() {
		return connectionValue("UserPortal", null);
	}

	/** The group whose remote peers are listed, "" when none. */
	public static String getRemoteGroupId() {
		return connectionValue("groupId", "");
	}

	/** The names of the other peers that presence lists for the group of the connection, by peer id. */
	public static HashMap<String, String> getPeerNames(String groupId) {
		HashMap<String, String> names = new HashMap<String, String>();
		JSONObject c = connection;
		if (c == null || !groupId.equals(c.optString("groupId"))) {
			return names;
		}
		try {
			JSONArray peers = RelayService.listPeers(c);
			for (int i = 0; i < peers.length(); i++) {
				JSONObject peer = peers.getJSONObject(i);
				if (!peer.getString("peerId").equals(getLocalPeerId())) {
					names.put(peer.getString("peerId"), peer.optString("name"));
				}
			}
		} catch (IOException e) {
			logger.error("cannot list the peers of " + groupId + ": " + e.getMessage());
		}
		return names;
	}

	/**
	 * What the version server of the connection names: the minimum version that clients need, with its latest
	 * version as the detail; null when it cannot be read.
	 */
	public static VersionInfo getLatestVersion() {
		String server = getVersionServer();
		if (server == null) {
			return null;
		}
		try {
			JSONObject info = VersionChecker.fetch(server);
			return VersionInfo.create(info.getString("minimumVersion"), info.getString("version"));
		} catch (IOException | JSONException e) {
			logger.error("cannot read the version server " + server + ": " + e.getMessage());
			return null;
		}
	}

	public static String getRemoteWakeupMode() {
		return remoteWakeupMode;
	}

	/**
	 * Sets remote wake-up ON or OFF at the user portal of the connection (PUT {portal}/wakeup with deviceId,
	 * token and mode); the portal's code, 1000 when it is set, -1 when the portal cannot be asked.
	 */
	public static int setRemoteWakeupMode(String mode) {
		JSONObject c = connection;
		String portal = c == null ? "" : c.optString("UserPortal", "");
		if (portal.isEmpty()) {
			logger.error("no user portal to set the remote wake-up at");
			return -1;
		}
		try {
			JSONObject body = new JSONObject().put("deviceId", "MAC:" + MacAddressManager.getMacAddress())
					.put("token", c.optString("token")).put("mode", mode.toUpperCase());
			int code = PeerHttpClient.callJson("PUT", portal + "/wakeup", body).getInt("code");
			if (code == 1000) {
				remoteWakeupMode = mode.toUpperCase();
			}
			return code;
		} catch (IOException | JSONException e) {
			logger.error("cannot set the remote wake-up at " + portal + ": " + e.getMessage());
			return -1;
		}
	}

	/** Signs this peer of the group out of the cloud: it leaves the group's presence list. */
	public static void signOut(String guid) {
		leavePresence(guid);
		logger.info("signed out group " + guid);
	}

	/** Forgets the account of the group on this PC. */
	public static synchronized void removeUser(String guid) {
		try {
			TokenManager.getInstance().removeAccount(guid);
		} catch (IOException e) {
			logger.error("cannot forget the account of " + guid + ": " + e.getMessage());
		}
		if (guid != null && guid.equals(currentGroup)) {
			connection = null;
			currentGroup = null;
		}
		logger.info("forgot the account of " + guid);
	}

	/** Whether one of the posted MAC addresses was this PC's. */
	public static void setSppValid(boolean valid) {
		sppValid = valid;
	}

	public static boolean isUpdatePopupVisible(long millis, String groupId) {
		JSONObject config = ConfigStore.forUser(groupId).getJson();
		return config == null || config.optLong("updatePopupTime") <= millis;
	}

	/** Hides the update popup of the group until the time. */
	public static void setUpdatePopupVisible(long millis, String groupId) {
		setConfigValue(groupId, "updatePopupTime", millis);
	}

	public static void setPowerSaveMode(String mode) {
		powerSaveMode = mode.toUpperCase();
	}

	public static String getPowerSaveMode() {
		return powerSaveMode;
	}

	public static boolean getPcType() {
		return pcType;
	}

	public static void setPcType(boolean spc) {
		pcType = spc;
	}

	public static String getFolderTraversalMode(String groupId) {
		JSONObject config = ConfigStore.forUser(groupId).getJson();
		return config == null ? "OFF" : config.optString("folderTraversalMode", "OFF");
	}

	public static void setFolderTraverseAllowed(String mode, String groupId) {
		setConfigValue(groupId, "folderTraversalMode", mode.toUpperCase());
	}

	/** Whether the path may be browsed: inside the group's shared folders, or anywhere with traversal ON. */
	public static boolean hasTraverseAccess(String path, String groupId) {
		if ("ON".equals(getFolderTraversalMode(groupId))) {
			return true;
		}
		JSONObject shared = getFolders(groupId).getJSONObject("folders").optJSONObject("sharedfolders");
		JSONArray folders = shared == null ? null : shared.optJSONArray("folder");
		Path target = Paths.get(path).toAbsolutePath().normalize();
		for (int i = -1; shared != null && i < (folders == null ? 0 : folders.length()); i++) {
			String folder = i < 0 ? shared.optString("defaultfolder", "") : folders.optString(i, "");
			if (!folder.isEmpty() && target.startsWith(Paths.get(folder).toAbsolutePath().normalize())) {
				return true;
			}
		}
		return false;
	}

	/** The folders of the group: {"folders":{"savefolders":{...},"sharedfolders":{...}}}. */
	public static synchronized JSONObject getFolders(String groupId) {
		JSONObject config = ConfigStore.forUser(groupId).getJson();
		JSONObject folders = config == null ? null : config.optJSONObject("folders");
		return new JSONObject().put("folders", folders != null ? folders : defaultFolders());
	}

	public static void saveFolders(JSONObject folders, String groupId) {
		setConfigValue(groupId, "folders", folders.getJSONObject("folders"));
	}

	/** Creates the save folders and the default folder on disk; false when one cannot be made. */
	public static boolean makeSaveFolders(JSONObject folders) {
		JSONObject save = folders.getJSONObject("folders").getJSONObject("savefolders");
		JSONObject shared = folders.getJSONObject("folders").optJSONObject("sharedfolders");
		String[] paths = { save.getString("video"), save.getString("music"), save.getString("photo"),
				save.getString("file"), shared == null ? null : shared.optString("defaultfolder", null) };
		for (String path : paths) {
			if (path != null && !new File(path).isDirectory() && !new File(path).mkdirs()) {
				logger.error("cannot make the folder " + path);
				return false;
			}
		}
		return true;
	}

	/**
	 * True when a shared folder of the group no longer exists. It is then dropped from the group's folders
	 * and from its library, and a missing default folder is replaced by the default one.
	 */
	public static synchronized boolean isSharedFolderChanged(String groupId) {
		ConfigStore store = ConfigStore.forUser(groupId);
		JSONObject config = store.getJson();
		JSONObject shared = config == null || config.optJSONObject("folders") == null ? null
				: config.getJSONObject("folders").optJSONObject("sharedfolders");
		if (shared == null) {
			return false;
		}
		List<String> gone = new ArrayList<String>();
		JSONArray folders = shared.optJSONArray("folder");
		JSONArray kept = new JSONArray();
		for (int i = 0; folders != null && i < folders.length(); i++) {
			if (new File(folders.getString(i)).isDirectory()) {
				kept.put(folders.getString(i));
			} else {
				logger.info("shared folder " + folders.getString(i) + " of " + groupId + " is gone");
				gone.add(folders.getString(i));
			}
		}
		String defaultFolder = shared.optString("defaultfolder", "");
		if (!defaultFolder.isEmpty() && !new File(defaultFolder).isDirectory()) {
			logger.info("default folder " + defaultFolder + " of " + groupId + " is gone");
			new File(defaultFolder()).mkdirs();
			shared.put("defaultfolder", defaultFolder());
			gone.add(defaultFolder);
		}
		boolean changed = !gone.isEmpty();
		if (changed) {
			MediaDatabase.getInstance(groupId).removeFolders(gone);
			shared.put("folder", kept);
			try {
				store.save(config);
			} catch (IOException e) {
				logger.error("cannot save the folders of " + groupId + ": " + e.getMessage());
			}
		}
		return changed;
	}

	/** Makes the default folder, and a link "defaultfolder" to it in the folder at folderPath. */
	public static void linkDefaultFolder(String defaultFolder, String folderPath, String groupId) throws IOException {
		File target = new File(defaultFolder).getAbsoluteFile();
		target.mkdirs();
		Path link = Paths.get(folderPath, "defaultfolder");
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, target.toPath());
		logger.info("linked " + link + " to the default folder " + target + " of " + groupId);
	}

	/** The device name of the group's account, null while not logged in. */
	public static String getDeviceName(String groupId) {
		return TokenManager.getInstance().hasAccount(groupId) ? DeviceInfoManager.getDeviceName() : null;
	}

	public static String getUserDeviceName() {
		return getDeviceName(currentGroup);
	}

	public static void beginTransfer() {
		transfers.incrementAndGet();
	}

	public static void endTransfer() {
		transfers.decrementAndGet();
	}

	public static boolean isTransferIdle() {
		return transfers.get() <= 0;
	}

	/** Stops this process with the exit code. */
	public static void reset(int code) {
		logger.info("the service stops (" + code + ")");
		System.exit(code);
	}

	/** Shuts the PC down after the seconds, with the command of the setting pcloud.shutdownCommand. */
	public static void shutdown(int seconds) {
		boolean windows = OS.getType() == OS.OSType.Windows;
		runPowerCommand(System.getProperty("pcloud.shutdownCommand",
				windows ? "shutdown /s /t {seconds}" : "sleep {seconds}; shutdown -h now"), seconds);
	}

	public static void stopService() {
		reset(0);
	}

	/** Puts the PC to sleep, with the command of the setting pcloud.sleepCommand. */
	public static void sleep() {
		OS.OSType os = OS.getType();
		runPowerCommand(System.getProperty("pcloud.sleepCommand", os == OS.OSType.Windows
				? "rundll32.exe powrprof.dll,SetSuspendState 0,1,0"
				: os == OS.OSType.MAC_OS_X ? "pmset sleepnow" : "systemctl suspend"), 0);
	}

	/** Runs the command in the shell of the OS and waits for it. */
	private static void runPowerCommand(String command, int seconds) {
		command = command.replace("{seconds}", String.valueOf(seconds));
		String[] shell = OS.getType() == OS.OSType.Windows ? new String[] { "cmd", "/c", command }
				: new String[] { "sh", "-c", command };
		logger.info("power command: " + command);
		try {
			int exit = new ProcessBuilder(shell).inheritIO().start().waitFor();
			logger.info("power command ended with " + exit);
		} catch (IOException e) {
			logger.error("cannot run the power command: " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A value of the current connection, or the fallback. */
	private static String connectionValue(String key, String fallback) {
		JSONObject c = connection;
		return c == null ? fallback : c.optString(key, fallback);
	}

	/** The folder that a group shares and saves into until it sets its own. */
	private static String defaultFolder() {
		return System.getProperty("pcloud.defaultFolder", System.getProperty("user.home") + File.separator + "pCloud");
	}

	private static JSONObject defaultFolders() {
		String base = defaultFolder() + File.separator;
		JSONObject save = new JSONObject().put("video", base + "Videos").put("music", base + "Music")
				.put("photo", base + "Pictures").put("file", base + "Documents");
		JSONObject shared = new JSONObject().put("defaultfolder", defaultFolder()).put("folder", new JSONArray());
		return new JSONObject().put("savefolders", save).put("sharedfolders", shared);
	}

	/** Sets one value of the group's configuration. */
	private static synchronized void setConfigValue(String groupId, String key, Object value) {
		ConfigStore store = ConfigStore.forUser(groupId);
		JSONObject config = store.getJson();
		try {
			store.save((config == null ? new JSONObject() : config).put(key, value));
		} catch (IOException e) {
			logger.error("cannot save the configuration of " + groupId + ": " + e.getMessage());
		}
	}
}
