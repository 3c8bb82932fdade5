package pcloud.core.media;

import java.util.List;

import pcloud.db.MediaDatabase;

/**
 * A genre of the music library with its songs. As the genre list reads it, the artist field holds the
 * genre's name and the title the number of songs.
 */
public class GenreItem extends MediaEntry {

	public GenreItem(String id, String name, List<MediaItem> songs) {
		super(id, name, songs);
		artist = name;
		title = String.valueOf(songs.size());
	}

	/**
	 * One page of the songs of this genre, paged as MediaDatabase.getItems. The last three arguments
	 * are false, null and false at every call site.
	 */
	public List<MediaItem> query(String sortOrder, boolean descending, String id, String jumpIndex, int maxItems,
			boolean filtered, String filter, boolean option) {
		return MediaDatabase.page(members, sortOrder, descending, id, jumpIndex, maxItems);
	}

	/** The number of songs of this genre; the arguments are false and null at every call site. */
	public int countItems(boolean filtered, String filter) {
		return members.size();
	}
}
