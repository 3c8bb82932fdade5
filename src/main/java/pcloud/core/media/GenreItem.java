package pcloud.core.media;

import java.util.List;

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
}
