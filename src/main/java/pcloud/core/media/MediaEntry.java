package pcloud.core.media;

/**
 * One entry of the media library: a media item, or a group of items (folder, album, artist, genre).
 */
public class MediaEntry {

	private String id;
	/** The peer that holds this entry. */
	private String peerId;
	private String title;
	private String artist;
	private String uri;
	/** The absolute local path. */
	private String path;
	/** The path the content is streamed from when {@link #getUri()} fails. */
	private String alternatePath;
	private long createdDate;
	private long modifiedDate;
	/** Rotation in degrees (0, 90, 180, 270). */
	private int orientation;
	private String thumbnail;
	private String thumbnailPeerId;
	private String indexLetter;

	public String getId() {
		return id;
	}

	public String getPeerId() {
		return peerId;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getUri() {
		return uri;
	}

	public String getPath() {
		return path;
	}

	public String getAlternatePath() {
		return alternatePath;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public long getModifiedDate() {
		return modifiedDate;
	}

	public int getOrientation() {
		return orientation;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getThumbnailPeerId() {
		return thumbnailPeerId;
	}

	public String getIndexLetter() {
		return indexLetter;
	}
}
