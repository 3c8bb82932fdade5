package pcloud.core.media;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pcloud.db.MediaDatabase;

/**
 * An artist of the music library with their songs. As the artist list reads it, the title is the
 * artist's name and the artist field holds the number of songs.
 */
public class ArtistItem extends MediaEntry {

	private int numOfAlbums;

	public ArtistItem(String id, String name, List<MediaItem> songs) {
		super(id, name, songs);
		artist = String.valueOf(songs.size());
		Set<String> albums = new HashSet<String>();
		for (MediaItem song : songs) {
			albums.add(song.getAlbum());
		}
		numOfAlbums = albums.size();
	}

	public int getNumOfAlbums() {
		return numOfAlbums;
	}

	/**
	 * One page of the songs of this artist, paged as MediaDatabase.getItems. The last three arguments
	 * are false, null and false at every call site.
	 */
	public List<MediaItem> query(String sortOrder, boolean descending, String id, String jumpIndex, int maxItems,
			boolean filtered, String filter, boolean option) {
		return MediaDatabase.page(members, sortOrder, descending, id, jumpIndex, maxItems);
	}

	/** The number of songs of this artist; the arguments are false and null at every call site. */
	public int countItems(boolean filtered, String filter) {
		return members.size();
	}
}
