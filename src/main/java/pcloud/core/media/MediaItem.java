package pcloud.core.media;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.math.NumberUtils;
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
	/** The copies of this content on every peer, this one among them, as linkCopies found them. */
	List<MediaItem> copies = new ArrayList<MediaItem>();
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

	/** Every peer that holds a copy of this content. */
	public List<String> getPeerIds() {
		List<String> peerIds = new ArrayList<String>();
		for (MediaItem copy : getCopies()) {
			peerIds.add(copy.getPeerId());
		}
		return peerIds;
	}

	public List<MediaItem> getCopies() {
		return copies.isEmpty() ? Collections.singletonList(this) : copies;
	}

	/** Links each item to its copies: the items of its type with its file name and size, on any peer. */
	public static void linkCopies(Collection<MediaItem> items) {
		Function<MediaItem, String> content = item -> item.mediaType + "/" + item.fileName + "/" + item.size;
		Map<String, List<MediaItem>> copies = new HashMap<String, List<MediaItem>>();
		for (MediaItem item : items) {
			copies.computeIfAbsent(content.apply(item), k -> new ArrayList<MediaItem>()).add(item);
		}
		for (MediaItem item : items) {
			item.copies = copies.get(content.apply(item));
		}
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

	/**
	 * The item as the player calls send and take it: an entry of a metaList (the keys of the song and clip
	 * lists), with the URL it is streamed from when it is not local.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject().put("id", id).put("uri", uri).put("fileName", fileName)
				.put("displayName", title).put("songTitle", title).put("title", title).put("artist", or(artist))
				.put("albumTitle", or(album)).put("albumId", or(albumId)).put("genre", or(genre))
				.put("playingTime", duration).put("date", createdDate).put("mtime", modifiedDate)
				.put("albumArt", or(thumbnail)).put("mimeType", mimeType).put("size", size)
				.put("resolution", or(resolution)).put("bookmark", bookmark).put("orientation", orientation)
				.put("recordedDate", recordedDate).put("composer", or(composer)).put("year", year).put("trackNo", trackNo);
		return local ? json : json.put("url", url);
	}

	private static String or(String value) {
		return value == null ? "" : value;
	}

	/** The item of an entry that toJson wrote (or a client's metaList entry) of the peer. */
	public static MediaItem fromJson(JSONObject json, String peerId) {
		MediaItem item = new MediaItem();
		item.peerId = peerId;
		item.id = json.optString("id");
		item.contentId = item.id;
		item.uri = json.optString("uri");
		if (item.uri.startsWith("contents/file/")) {
			item.path = new String(Base64.decodeBase64(item.uri.substring(14)), StandardCharsets.UTF_8);
		}
		item.fileName = json.optString("fileName", item.path == null ? "" : new File(item.path).getName());
		item.name = item.fileName;
		item.title = json.optString("displayName", json.optString("title", item.fileName));
		item.artist = json.optString("artist", null);
		item.album = json.optString("albumTitle", null);
		item.albumId = json.optString("albumId", null);
		item.genre = json.optString("genre", null);
		item.mimeType = json.optString("mimeType");
		item.mediaType = item.mimeType.startsWith("audio/") ? MediaType.MUSIC : item.mimeType.startsWith("image/")
				? MediaType.IMAGE : item.mimeType.startsWith("video/") ? MediaType.VIDEO : MediaType.DOCUMENT;
		item.size = json.optLong("size");
		item.modifiedDate = json.optLong("mtime");
		item.createdDate = json.optLong("date");
		item.duration = json.optLong("playingTime");
		item.bookmark = json.optLong("bookmark");
		item.resolution = json.optString("resolution");
		String[] size = item.resolution.split("x");
		item.width = size.length == 2 ? NumberUtils.toInt(size[0]) : 0;
		item.height = size.length == 2 ? NumberUtils.toInt(size[1]) : 0;
		item.thumbnail = json.optString("albumArt").isEmpty() ? null : json.getString("albumArt");
		item.orientation = json.optInt("orientation");
		item.recordedDate = json.optLong("recordedDate", item.modifiedDate);
		item.composer = json.optString("composer", null);
		item.year = json.optInt("year");
		item.trackNo = json.optInt("trackNo");
		item.indexLetter = indexLetterOf(item.title);
		item.url = json.optString("url", null);
		item.local = item.url == null;
		return item;
	}
}
