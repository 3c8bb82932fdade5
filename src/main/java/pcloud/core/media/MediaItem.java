package pcloud.core.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A song, image, video or document of the media library.
 */
public class MediaItem extends MediaEntry {

	/** The id under which the holding peer serves the content. */
	String contentId;
	String fileName;
	String mimeType;
	MediaType mediaType;
	long size;
	long recordedDate;
	String resolution;
	int width;
	int height;
	/** Every peer that holds a copy of this content. */
	List<String> peerIds = new ArrayList<String>();
	String album;
	String albumId;
	String genre;
	String composer;
	int trackNo;
	int year;
	long duration;
	long bookmark;
	String captionType = "";
	String captionUrl;
	String captionSubIdxUrl;
	/** False when the content is streamed from another peer. */
	boolean local = true;
	/** The URL the content is streamed from, when it is not local. */
	String url;

	public String getContentId() {
		return contentId;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public long getSize() {
		return size;
	}

	public long getRecordedDate() {
		return recordedDate;
	}

	public String getResolution() {
		return resolution;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public List<String> getPeerIds() {
		return peerId != null || getPeerId().isEmpty() ? peerIds : Collections.singletonList(getPeerId());
	}

	public String getAlbum() {
		return album;
	}

	public String getAlbumId() {
		return albumId;
	}

	public String getGenre() {
		return genre;
	}

	public String getComposer() {
		return composer;
	}

	public int getTrackNo() {
		return trackNo;
	}

	public int getYear() {
		return year;
	}

	public long getDuration() {
		return duration;
	}

	public long getBookmark() {
		return bookmark;
	}

	public String getCaptionType() {
		return captionType;
	}

	public String getCaptionUrl() {
		return captionUrl;
	}

	public String getCaptionSubIdxUrl() {
		return captionSubIdxUrl;
	}

	/** What the thumbnail ETag is computed from: it changes when the file does. */
	public String getETagSource() {
		return String.valueOf(getModifiedDate());
	}

	public void setBookmark(long bookmark) {
		this.bookmark = bookmark;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The item as sent to another peer with the play list (remote bookmarks). */
	public JSONObject toJson() {
		throw new UnsupportedOperationException("Playback");
	}
}
