package pcloud.core.media;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

import pcloud.core.client.AllSharePlayClient;
import pcloud.db.MediaDatabase;

/**
 * One entry of the media library: a media item, or a group of items (folder, album, artist, genre).
 * A group holds its items as members; the library builds groups from the items when asked.
 */
public class MediaEntry implements Cloneable {

	String id;
	/** The peer that holds this entry; null for this PC's own media. */
	String peerId;
	String name;
	String title;
	String artist;
	String uri;
	/** The absolute local path. */
	String path;
	/** The path the content is streamed from when {@link #getUri()} fails. */
	String alternatePath;
	long createdDate;
	long modifiedDate;
	/** Rotation in degrees (0, 90, 180, 270). */
	int orientation;
	String thumbnail;
	String thumbnailPeerId;
	String indexLetter;
	/** The position of the entry in the list it was paged from. */
	int accIndex;
	/** The items of a group. */
	List<MediaItem> members = new ArrayList<MediaItem>();

	MediaEntry() {
	}

	/** A group of items, named name; its thumbnail is the first thumbnail of its items. */
	MediaEntry(String id, String name, List<MediaItem> members) {
		this.id = id;
		this.name = name;
		this.title = name;
		this.members = members;
		this.indexLetter = indexLetterOf(name);
		if (!members.isEmpty()) {
			this.peerId = members.get(0).peerId;
		}
		for (MediaItem member : members) {
			if (member.thumbnail != null) {
				thumbnail = member.thumbnail;
				thumbnailPeerId = member.getPeerId();
				break;
			}
		}
	}

	/** The id of the group of a type (ALBUM, ARTIST, GENRE, FOLDER, VIDEO_FOLDER) that key names. */
	public static String groupId(MediaType type, String key) {
		return DigestUtils.md5Hex(type + "/" + key);
	}

	/** The letter a list jumps to for this name: its first letter, upper case, or '#'. */
	static String indexLetterOf(String name) {
		char c = name == null || name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
		return Character.isLetter(c) ? String.valueOf(c) : "#";
	}

	/** A copy of this entry at a position of a list. */
	public MediaEntry at(int index) {
		try {
			MediaEntry copy = (MediaEntry) clone();
			copy.accIndex = index;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The items of a group of one type (all of them for null). */
	List<MediaItem> members(MediaType type) {
		List<MediaItem> result = new ArrayList<MediaItem>();
		for (MediaItem member : members) {
			if (type == null || member.getMediaType() == type) {
				result.add(member);
			}
		}
		return result;
	}

	/**
	 * One page of the songs of a group (album, artist, genre; a folder takes its songs), paged as
	 * MediaDatabase.getItems. The last three arguments are false, null and false at every call site.
	 */
	public List<MediaItem> query(String sortOrder, boolean descending, String id, String jumpIndex, int maxItems,
			boolean filtered, String filter, boolean option) {
		return MediaDatabase.page(members(MediaType.MUSIC), sortOrder, descending, id, jumpIndex, maxItems);
	}

	/** The number of songs of a group; the arguments are false and null at every call site. */
	public int countItems(boolean filtered, String filter) {
		return members(MediaType.MUSIC).size();
	}

	public String getId() {
		return id;
	}

	/** The peer that holds this entry: this PC's current peer id for its own media. */
	public String getPeerId() {
		return peerId != null ? peerId : AllSharePlayClient.getLocalPeerId();
	}

	/** The name of a group, or the file name of an item. */
	public String getName() {
		return name;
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

	/** The size in bytes: of the file of an item, of the items of a group. */
	public long getSize() {
		long size = 0;
		for (MediaItem member : members) {
			size += member.getSize();
		}
		return size;
	}

	public int getAccIndex() {
		return accIndex;
	}
}
