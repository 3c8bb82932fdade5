package link.util.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sconnect.system.OS;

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
	public static int logLevel = readLogLevel();

	/** Whether each Windows user is an administrator. The key may be null. */
	public static Map<String, Boolean> adminUsers = Collections.synchronizedMap(new HashMap<String, Boolean>());

	public static boolean stagingMode = false;

	public static void setStagingMode(boolean staging) {
		stagingMode = staging;
	}

	/** 2 when the log4j configuration in the data folder logs errors only, else 4. */
	private static int readLogLevel() {
		Properties log4j = new Properties();
		try (InputStream in = new FileInputStream(log4jConfigPath)) {
			log4j.load(in);
		} catch (IOException e) {
			return 4;
		}
		return log4j.getProperty("log4j.rootCategory", "").trim().toLowerCase().startsWith("error") ? 2 : 4;
	}

	/**
	 * Whether the user is an administrator of this PC: on Windows a member of the local Administrators
	 * group, elsewhere root or a member of the group root, sudo, wheel or admin.
	 */
	public static boolean isAdmin(String winUserName) {
		if (winUserName == null || winUserName.isEmpty()) {
			return false;
		}
		boolean windows = OS.getType() == OS.OSType.Windows;
		String[] command = windows ? new String[] { "net", "localgroup", "Administrators" }
				: new String[] { "id", "-Gn", winUserName };
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
			process.waitFor();
			for (String word : out.split(windows ? "\\r?\\n" : "\\s+")) {
				word = word.trim();
				if (windows ? word.equalsIgnoreCase(winUserName) || word.toLowerCase().endsWith("\\" + winUserName.toLowerCase())
						: word.equals("root") || word.equals("sudo") || word.equals("wheel") || word.equals("admin")) {
					return true;
				}
			}
		} catch (IOException e) {
			// The logger is taken here, not when the class loads: this class is loaded before log4j is set up.
			Logger logger = LoggerFactory.getLogger(PlayerSettings.class);
			logger.error("cannot tell whether " + winUserName + " is an administrator: " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}
}
