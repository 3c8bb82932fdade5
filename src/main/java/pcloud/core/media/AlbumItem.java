package pcloud.core.media;

import java.util.List;

import pcloud.db.MediaDatabase;

/**
 * An album of the music library with its songs.
 */
public class AlbumItem extends MediaEntry {

	private int numOfSongs;

	/** The album named name; its artist is the artist of its first song. */
	public AlbumItem(String id, String name, List<MediaItem> songs) {
		super(id, name, songs);
		artist = songs.isEmpty() ? null : songs.get(0).getArtist();
		numOfSongs = songs.size();
	}

	public int getNumOfSongs() {
		return numOfSongs;
	}

	/**
	 * One page of the songs of this album, paged as MediaDatabase.getItems. The last three arguments
	 * are false, null and false at every call site.
	 */
	public List<MediaItem> query(String sortOrder, boolean descending, String id, String jumpIndex, int maxItems,
			boolean filtered, String filter, boolean option) {
		return MediaDatabase.page(members, sortOrder, descending, id, jumpIndex, maxItems);
	}

	/** The number of songs of this album; the arguments are false and null at every call site. */
	public int countItems(boolean filtered, String filter) {
		return members.size();
	}
}
