package link.util.system;

import java.io.File;

/**
 * The Windows system folders whose files must not be deleted, from the environment of this process; null
 * where the environment does not name one.
 */
public class DriveInfo {

	public static String getSystemRoot() {
		return System.getenv("SystemRoot");
	}

	public static String getTempRoot() {
		return System.getenv("TEMP");
	}

	public static String getProgramRoot() {
		return System.getenv("ProgramFiles");
	}

	/** The AppData folder of the user, not the whole profile. */
	public static String getUserRoot() {
		String appData = System.getenv("APPDATA");
		return appData == null ? null : new File(appData).getParent();
	}
}
