package link.util.system;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of this service. The data folder is the system property pcloud.data (default: the folder
 * .pcloud-device under the user's home); the other folders and files are derived from it.
 */
public class PlayerSettings {

	public static final String MUSIC_PLAYER = "MusicPlayer";
	public static final String VIDEO_PLAYER = "VideoPlayer";

	public static String dataDir = System.getProperty("pcloud.data",
			System.getProperty("user.home") + File.separator + ".pcloud-device");
	public static String cacheDir = dataDir + File.separator + "cache";
	public static String downloadPath = dataDir + File.separator + "download";
	public static String defaultInstallPath = dataDir + File.separator + "installer";
	public static String log4jConfigPath = dataDir + File.separator + "log4j.properties";

	/** The level of the log4j configuration: 2 error, 4 info. */
	public static int logLevel = 4;

	/** Whether each Windows user is an administrator. The key may be null. */
	public static Map<String, Boolean> adminUsers = Collections.synchronizedMap(new HashMap<String, Boolean>());

	public static boolean stagingMode = false;

	public static void setStagingMode(boolean staging) {
		stagingMode = staging;
	}

	public static boolean isAdmin(String winUserName) {
		throw new UnsupportedOperationException("Device state");
	}
}
