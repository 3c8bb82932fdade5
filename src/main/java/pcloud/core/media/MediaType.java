package pcloud.core.media;

/**
 * The kinds of entries of the media library.
 */
public enum MediaType {
	MUSIC, ALBUM, ARTIST, GENRE, FOLDER, IMAGE, VIDEO, VIDEO_FOLDER, DOCUMENT, ALL
}
