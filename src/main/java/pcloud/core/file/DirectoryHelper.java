package pcloud.core.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryHelper {
	private static Logger logger = LoggerFactory.getLogger(DirectoryHelper.class);

	private static final DirectoryHelper instance = new DirectoryHelper();

	public static DirectoryHelper getInstance() {
		return instance;
	}

	/**
	 * The drives of this PC, as /files/mycomputer lists them: name, isDirectory, uri (url-safe Base64 of
	 * the root), mtime and fileSize as a folder listing has them, with totalSpace and freeSpace when
	 * withSize; drives that cannot be read (an empty disc drive) only when withUnready.
	 */
	public static List<JSONObject> listRoots(boolean withSize, boolean withUnready) {
		List<JSONObject> drives = new ArrayList<JSONObject>();
		for (File root : File.listRoots()) {
			if (!withUnready && !root.canRead()) {
				continue;
			}
			JSONObject drive = new JSONObject().put("name", root.getPath()).put("isDirectory", true)
					.put("uri", Base64.encodeBase64URLSafeString(root.getPath().getBytes(StandardCharsets.UTF_8)))
					.put("mtime", root.lastModified()).put("fileSize", 0);
			if (withSize) {
				drive.put("totalSpace", root.getTotalSpace()).put("freeSpace", root.getFreeSpace());
			}
			drives.add(drive);
		}
		return drives;
	}

	/** Deletes the folder and all that it holds; false when something stays. */
	public boolean deleteDirectory(File directory) {
		try {
			FileUtils.deleteDirectory(directory);
			return true;
		} catch (IOException e) {
			logger.error("cannot delete " + directory + ": " + e.getMessage());
			return false;
		}
	}
}
