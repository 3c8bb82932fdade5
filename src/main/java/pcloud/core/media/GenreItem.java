package pcloud.core.media;

import java.util.List;

/**
 * A genre of the music library with its songs.
 */
public class GenreItem extends MediaEntry {

	/**
	 * One page of the songs of this genre, paged as MediaDatabase.getItems. The last three arguments
	 * are false, null and false at every call site.
	 */
	public List<MediaItem> query(String sortOrder, boolean descending, String id, String jumpIndex, int maxItems,
			boolean filtered, String filter, boolean option) {
		throw new UnsupportedOperationException("Media library");
	}

	/** The number of songs of this genre; the arguments are false and null at every call site. */
	public int countItems(boolean filtered, String filter) {
		throw new UnsupportedOperationException("Media library");
	}
}
