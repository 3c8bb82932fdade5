package link.util.system;

/**
 * The Windows system folders whose files must not be deleted.
 */
public class DriveInfo {

	public static String getSystemRoot() {
		throw new UnsupportedOperationException("Device state");
	}

	public static String getTempRoot() {
		throw new UnsupportedOperationException("Device state");
	}

	public static String getProgramRoot() {
		throw new UnsupportedOperationException("Device state");
	}

	public static String getUserRoot() {
		throw new UnsupportedOperationException("Device state");
	}
}
