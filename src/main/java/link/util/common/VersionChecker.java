package link.util.common;

public class VersionChecker {

	/** Whether this build is the latest version that the version server at the URL names. */
	public static boolean isUpToDate(String versionServer) throws Exception {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	/** Whether this build is older than the minimum version of latest. */
	public static boolean isForceUpdateRequired(VersionInfo latest) throws Exception {
		throw new UnsupportedOperationException("Cloud and peers");
	}
}
