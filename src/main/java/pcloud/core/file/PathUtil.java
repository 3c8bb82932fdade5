package pcloud.core.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.core.client.AllSharePlayClient;

public class PathUtil {

	/** All files under the default folder of the group, at any depth; empty when it has none. */
	public static List<File> listFiles(String groupId) {
		String path = getDefaultPath(groupId);
		if (path == null || !new File(path).isDirectory()) {
			return new ArrayList<File>();
		}
		Collection<File> files = FileUtils.listFiles(new File(path), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		return new ArrayList<File>(files);
	}

	/** The default folder of the group, null when it has none. */
	public static String getDefaultPath(String groupId) {
		JSONObject shared = AllSharePlayClient.getFolders(groupId).getJSONObject("folders").optJSONObject("sharedfolders");
		String path = shared == null ? "" : shared.optString("defaultfolder", "");
		return path.isEmpty() ? null : path;
	}

	/**
	 * The files of the folder at the url-safe Base64 "path" of a request whose names hold its optional
	 * "search": with "status" INCLUDE those named in "items", with EXCLUDE all others.
	 */
	public static List<File> listRequestedFiles(JSONObject request) {
		String path = new String(Base64.decodeBase64(request.getString("path").trim()), StandardCharsets.UTF_8);
		boolean include = "INCLUDE".equalsIgnoreCase(request.getString("status"));
		String search = request.optString("search", "").toLowerCase();
		List<String> names = new ArrayList<String>();
		JSONArray items = request.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			names.add(items.getString(i));
		}
		List<File> files = new ArrayList<File>();
		File[] children = new File(path).listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			String name = children[i].getName();
			if (children[i].isFile() && names.contains(name) == include && name.toLowerCase().contains(search)) {
				files.add(children[i]);
			}
		}
		return files;
	}
}
