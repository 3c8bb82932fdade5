package pcloud.core.media;

import java.util.List;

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
}
