package sconnect.io;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class Directory {

	/** The most entries that one listing reads from a folder. */
	private static final int MAX_FILES = 100000;

	/**
	 * The JSON listing of a folder: a "files" array whose elements are the JSON texts of the entries
	 * (name, isDirectory, uri, mtime, fileSize), with totalCount, path, isRoot and dirRevision as
	 * /files/mycomputer gives them. The entries whose name holds search are sorted by a sort value of
	 * MediaJsonHelper.validateSortParams (RECENT otherwise), and the page starts after the entry named
	 * afterFileName (at the first entry when none is), or with a negative maxItems ends before it.
	 * Directories only when dirsOnly; "{}" without shared access or when the folder cannot be read.
	 * Throws Exception("ManyFileList") when the folder holds more than MAX_FILES entries.
	 */
	public static String readDirectory(String path, String afterFileName, int maxItems, String search, String sort,
			boolean sharedAccess, boolean dirsOnly) throws Exception {
		File folder = new File(path);
		File[] children = sharedAccess ? folder.listFiles() : null;
		if (children == null) {
			return new JSONObject().toString();
		}
		if (children.length > MAX_FILES) {
			throw new Exception("ManyFileList");
		}
		String part = search == null ? "" : search.toLowerCase();
		List<File> entries = new ArrayList<File>();
		for (File child : children) {
			if ((!dirsOnly || child.isDirectory()) && child.getName().toLowerCase().contains(part)) {
				entries.add(child);
			}
		}
		entries.sort(comparator(sort == null ? "" : sort.toUpperCase()));
		int at = -1;
		for (int i = 0; afterFileName != null && !afterFileName.isEmpty() && i < entries.size() && at < 0; i++) {
			at = entries.get(i).getName().equals(afterFileName) ? i : -1;
		}
		long from = maxItems > 0 || at < 0 ? at + 1 : (long) at + maxItems;
		long to = maxItems > 0 || at < 0 ? from + Math.abs((long) maxItems) : at;
		JSONArray files = new JSONArray();
		for (long i = Math.max(0, from); i < Math.min(to, entries.size()); i++) {
			File entry = entries.get((int) i);
			files.put(new JSONObject().put("name", entry.getName()).put("isDirectory", entry.isDirectory())
					.put("uri", uri(entry.getPath())).put("mtime", entry.lastModified())
					.put("fileSize", entry.isDirectory() ? 0 : entry.length()).toString());
		}
		return new JSONObject().put("files", files).put("totalCount", entries.size()).put("path", uri(path))
				.put("isRoot", String.valueOf(folder.getAbsoluteFile().getParentFile() == null))
				.put("dirRevision", folder.lastModified()).toString();
	}

	/** The url-safe Base64 of a path, as contents/file/ URLs name a file. */
	private static String uri(String path) {
		return Base64.encodeBase64URLSafeString(path.getBytes(StandardCharsets.UTF_8));
	}

	/** The order of a sort value; entries that tie are in name order. */
	private static Comparator<File> comparator(String sort) {
		Comparator<File> byName = Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER);
		Comparator<File> bySize = Comparator.comparingLong(f -> f.isDirectory() ? 0 : f.length());
		Comparator<File> byType = Comparator.comparing(Directory::extension);
		Comparator<File> order = sort.equals("OLD") ? Comparator.comparingLong(File::lastModified)
				: sort.equals("ATOZ") ? byName : sort.equals("ZTOA") ? byName.reversed()
				: sort.equals("FILE_TYPE") ? byType : sort.equals("FILE_TYPE_DESC") ? byType.reversed()
				: sort.equals("ASC_SIZE") ? bySize : sort.equals("DESC_SIZE") ? bySize.reversed()
				: Comparator.comparingLong(File::lastModified).reversed();
		return order.thenComparing(byName);
	}

	private static String extension(File file) {
		int dot = file.getName().lastIndexOf('.');
		return file.isDirectory() || dot < 0 ? "" : file.getName().substring(dot + 1).toLowerCase();
	}
}
