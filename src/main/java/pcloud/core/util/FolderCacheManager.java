package pcloud.core.util;

/**
 * The cached folder tree of each user's library.
 */
public class FolderCacheManager {

	private static final FolderCacheManager instance = new FolderCacheManager();

	public static FolderCacheManager getInstance() {
		return instance;
	}

	/** Brings the user's cached folder tree up to date. */
	public void refresh(String userId) {
		throw new UnsupportedOperationException("Media library");
	}
}
