package pcloud.core.media;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
}
