package pcloud.core.file;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class PathUtil {

	/** All files under the default folder of the group. */
	public static List<File> listFiles(String groupId) {
		throw new UnsupportedOperationException("File browser");
	}

	/** The default folder of the group, null when it has none. */
	public static String getDefaultPath(String groupId) {
		throw new UnsupportedOperationException("File browser");
	}

	/** The files that an INCLUDE or EXCLUDE body names in its folder. */
	public static List<File> listRequestedFiles(JSONObject request) {
		throw new UnsupportedOperationException("File browser");
	}
}
