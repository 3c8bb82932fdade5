package pcloud.core.client;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import link.util.common.VersionInfo;

/**
 * The state of this PC as a client of its account's cloud: the connection, the account, the group and
 * peer ids, the folders of each group and the device settings.
 */
public class AllSharePlayClient {

	/** The parameters of the current connection, null while no connection was made. */
	private static volatile JSONObject connection;

	public static JSONObject getConnection() {
		return connection;
	}

	/** Keeps the connection of a POST /connection body; "OK", "FAIL", "IO_FAIL" or "REG_FAIL". */
	public static String createConnection(JSONObject body, boolean isNAT) {
		throw new UnsupportedOperationException("Device state");
	}

	public static void updateGuid(String guid) {
		throw new UnsupportedOperationException("Device state");
	}

	/** Closes the connection of the group. */
	public static void connect(String groupId) {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	/** The group id of a request: the GUID header, else the GUID query parameter, else the current group. */
	public static String getGroupId(HttpServletRequest request) {
		throw new UnsupportedOperationException("Device state");
	}

	/** The peer id of this PC, "" when unknown. */
	public static String getLocalPeerId() {
		throw new UnsupportedOperationException("Device state");
	}

	/** The peer id of this PC, null while signed out. */
	public static String getCurrentPeerId() {
		throw new UnsupportedOperationException("Device state");
	}

	/** The signed-in account. */
	public static String getUserId() {
		throw new UnsupportedOperationException("Device state");
	}

	/** The current group. */
	public static String getCurrentUserId() {
		throw new UnsupportedOperationException("Device state");
	}

	/** The group id of an account. */
	public static String resolveUserId(String userId) {
		throw new UnsupportedOperationException("Device state");
	}

	/** The login session key of the group, null or "" while not logged in. */
	public static String getSessionKey(String groupId) {
		throw new UnsupportedOperationException("Device state");
	}

	public static boolean getLoginStatus() {
		throw new UnsupportedOperationException("Device state");
	}

	public static String getVersionServer() {
		throw new UnsupportedOperationException("Device state");
	}

	public static String getCodecServer() {
		throw new UnsupportedOperationException("Device state");
	}

	public static String getStorageGateway() {
		throw new UnsupportedOperationException("Device state");
	}

	public static String getUserPortal() {
		throw new UnsupportedOperationException("Device state");
	}

	/** The group whose remote peers are listed, "" when none. */
	public static String getRemoteGroupId() {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	/** The names of the remote peers of the group, by peer id. */
	public static HashMap<String, String> getPeerNames(String groupId) {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	/** The latest version that the version server named, null when none is known. */
	public static VersionInfo getLatestVersion() {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	public static String getRemoteWakeupMode() {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	/** Sets remote wake-up ON or OFF at the user portal; 1000 or the portal's error code. */
	public static int setRemoteWakeupMode(String mode) {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	public static void signOut(String guid) {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	/** Forgets the account of the group on this PC. */
	public static void removeUser(String guid) {
		throw new UnsupportedOperationException("Device state");
	}

	/** Whether one of the posted MAC addresses was this PC's. */
	public static void setSppValid(boolean valid) {
		throw new UnsupportedOperationException("Device state");
	}

	public static boolean isUpdatePopupVisible(long millis, String groupId) {
		throw new UnsupportedOperationException("Device state");
	}

	public static void setUpdatePopupVisible(long millis, String groupId) {
		throw new UnsupportedOperationException("Device state");
	}

	public static void setPowerSaveMode(String mode) {
		throw new UnsupportedOperationException("Device state");
	}

	public static boolean getPcType() {
		throw new UnsupportedOperationException("Device state");
	}

	public static void setPcType(boolean spc) {
		throw new UnsupportedOperationException("Device state");
	}

	public static String getFolderTraversalMode(String groupId) {
		throw new UnsupportedOperationException("Device state");
	}

	public static void setFolderTraverseAllowed(String mode, String groupId) {
		throw new UnsupportedOperationException("Device state");
	}

	/** Whether the path may be browsed: inside the group's shared folders, or anywhere with traversal ON. */
	public static boolean hasTraverseAccess(String path, String groupId) {
		throw new UnsupportedOperationException("File browser");
	}

	/** The folders of the group: {"folders":{"savefolders":{...},"sharedfolders":{...}}}. */
	public static JSONObject getFolders(String groupId) {
		throw new UnsupportedOperationException("Device state");
	}

	public static void saveFolders(JSONObject folders, String groupId) {
		throw new UnsupportedOperationException("Device state");
	}

	/** Creates the save folders on disk; false when one cannot be made. */
	public static boolean makeSaveFolders(JSONObject folders) {
		throw new UnsupportedOperationException("Device state");
	}

	/** True when a configured folder of the group no longer exists; the default folder is then used. */
	public static boolean isSharedFolderChanged(String groupId) {
		throw new UnsupportedOperationException("Device state");
	}

	public static void linkDefaultFolder(String defaultFolder, String folderPath, String groupId) {
		throw new UnsupportedOperationException("Device state");
	}

	/** The device name of the group's account, null while not logged in. */
	public static String getDeviceName(String groupId) {
		throw new UnsupportedOperationException("Device state");
	}

	public static String getUserDeviceName() {
		throw new UnsupportedOperationException("Device state");
	}

	public static void beginTransfer() {
		throw new UnsupportedOperationException("Device state");
	}

	public static void endTransfer() {
		throw new UnsupportedOperationException("Device state");
	}

	public static boolean isTransferIdle() {
		throw new UnsupportedOperationException("Device state");
	}

	/** Stops this process with the exit code. */
	public static void reset(int code) {
		throw new UnsupportedOperationException("Device state");
	}

	/** Shuts the PC down after the seconds. */
	public static void shutdown(int seconds) {
		throw new UnsupportedOperationException("Device state");
	}

	public static void stopService() {
		throw new UnsupportedOperationException("Device state");
	}

	/** Puts the PC to sleep. */
	public static void sleep() {
		throw new UnsupportedOperationException("Device state");
	}
}
