package pcloud.core.util;

import pcloud.db.MediaDatabase;

/**
 * The folder tree of each user's library, as the library holds it.
 */
public class FolderCacheManager {

	private static final FolderCacheManager instance = new FolderCacheManager();

	public static FolderCacheManager getInstance() {
		return instance;
	}

	/** Brings the user's folder tree up to date: the entries of files that are gone leave it. */
	public void refresh(String userId) {
		MediaDatabase.getInstance(userId).refresh();
	}
}
