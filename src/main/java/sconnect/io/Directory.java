package sconnect.io;

public class Directory {

	/**
	 * The JSON listing of a folder: a "files" array, paged after afterFileName by maxItems, filtered by
	 * search, sorted by sort, directories only when dirsOnly. Throws Exception("ManyFileList") when the
	 * listing is too long.
	 */
	public static String readDirectory(String path, String afterFileName, int maxItems, String search, String sort,
			boolean sharedAccess, boolean dirsOnly) throws Exception {
		throw new UnsupportedOperationException("File browser");
	}
}
