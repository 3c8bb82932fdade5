package pcloud.db;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import pcloud.core.media.MediaEntry;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaType;

/**
 * The media library of one group: the media of the shared and save folders, their groups (albums,
 * artists, genres, folders) and their revisions.
 */
public class MediaDatabase {

	private static final Map<String, MediaDatabase> instances = new ConcurrentHashMap<String, MediaDatabase>();
	/** The device list last posted for each group. */
	private static final Map<String, JSONObject> deviceLists = new ConcurrentHashMap<String, JSONObject>();

	private final List<MediaItem> items = new ArrayList<MediaItem>();

	/** The library of the group key, created on first use. */
	public static MediaDatabase getInstance(String key) {
		return instances.computeIfAbsent(key == null ? "" : key, k -> new MediaDatabase());
	}

	/** Whether the page is the first one of the list (the isFirstpage key). */
	public static boolean isFirstPage(String id, String jumpIndex, int maxItems, List<?> page, int totalCount) {
		throw new UnsupportedOperationException("Media library");
	}

	/** Whether the page is the last one of the list (the isLastpage key). */
	public static boolean isLastPage(String id, String jumpIndex, int maxItems, List<?> page, int totalCount) {
		throw new UnsupportedOperationException("Media library");
	}

	public static void updateDeviceList(String groupId, JSONObject deviceList) {
		deviceLists.put(groupId, deviceList);
	}

	/**
	 * One page of the items or groups of a type, filtered by peer (null or empty for all) and search
	 * text, sorted, and paged from the cursor id or the index letter; a negative maxItems pages
	 * backwards.
	 */
	public <T> List<T> getItems(MediaType type, String peerId, String search, String searchAll, String sortOrder,
			boolean descending, String id, String jumpIndex, int maxItems) {
		throw new UnsupportedOperationException("Media library");
	}

	/** The number of all items or groups that getItems pages through. */
	public int countItems(MediaType type, String peerId, String search, String searchAll) {
		throw new UnsupportedOperationException("Media library");
	}

	/** The number of songs in all the groups that match. */
	public int countSongs(MediaType type, String peerId, String search, String searchAll, boolean contents) {
		throw new UnsupportedOperationException("Media library");
	}

	/** The number of images in all the groups that match. */
	public int getTotalImageCount(MediaType type, String peerId, String search, String searchAll, boolean contents) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/** The number of videos in all the groups that match. */
	public int getTotalContentCount(MediaType type, String peerId, String search, String searchAll,
			boolean contents) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/** The number of documents in all the groups that match. */
	public int getContentCount(MediaType type, String peerId, String search, String searchAll, boolean contents) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	public int getCount(MediaType type, String peerId) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/** The summed size in bytes of the items of a type. */
	public long getTotalSize(MediaType type, String peerId) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/** Whether a scan of the library runs (the mediaScan key). */
	public boolean isScanning(String peerId) {
		throw new UnsupportedOperationException("Media library");
	}

	public long getRevision(RevisionType type, String peerId) {
		throw new UnsupportedOperationException("Media library");
	}

	/** The item or group of a type by id, or null. */
	public MediaEntry getItem(MediaType type, String peerId, String id) {
		throw new UnsupportedOperationException("Media library");
	}

	/** The item by id, whatever its type, or null. */
	public MediaEntry getItem(String peerId, String id) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/** The item of a local file, given as the url-safe Base64 of its path, or null. */
	public MediaEntry findFileItem(String peerId, String file) {
		throw new UnsupportedOperationException("Playback");
	}

	public MediaEntry findByUri(MediaType type, String peerId, String uri) {
		throw new UnsupportedOperationException("Playback");
	}

	/** The items of a selection body (view, INCLUDE or EXCLUDE, depth1 and depth2). */
	public <T> List<T> findItems(String peerId, JSONObject selection) {
		throw new UnsupportedOperationException("Media library");
	}

	/** The entries of a selection body, for /media/list.meta. */
	public List<MediaEntry> findEntries(String peerId, JSONObject selection, boolean all) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/** The items of the selection under "items" of a player request. */
	public ArrayList<MediaEntry> getMediaList(String peerId, JSONObject request) {
		throw new UnsupportedOperationException("Playback");
	}

	/** The copies of the same content on every peer. */
	public ArrayList<MediaEntry> getPeerEntries(MediaItem item) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/**
	 * Deletes the files from disk and their entries from the library, and answers the files that
	 * could not be deleted.
	 */
	public <T> List<T> deleteFiles(List<File> files, boolean inRecycleBin) {
		throw new UnsupportedOperationException("Media library");
	}

	/** Deletes the selected items on a peer that this PC reaches directly. */
	public JSONObject deleteOnPeer(String peerId, JSONObject selection, String view) {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	/** Deletes the selected items on another peer through the relay. */
	public JSONObject relayDelete(String peerId, JSONObject selection, String requestUri, String view) {
		throw new UnsupportedOperationException("Cloud and peers");
	}

	/** The content or thumbnail bytes of an item, by id or uri, or null. */
	public ByteArrayInputStream openStream(String peerId, String idOrUri, String resize) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/** The path of the cached thumbnail of an item. */
	public String thumbnailPath(String peerId, String uri) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	public String getFileUrl(String peerId, String file) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/** The ids of the devices that a posted device list names. */
	public ArrayList<String> getMissingIds(JSONObject deviceList) {
		throw new UnsupportedOperationException("Media library");
	}

	/** The ids of the peers that hold entries in the library. */
	public synchronized ArrayList<String> getDeviceIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (MediaItem item : items) {
			if (item.getPeerId() != null && !ids.contains(item.getPeerId())) {
				ids.add(item.getPeerId());
			}
		}
		return ids;
	}

	/** Removes every entry of a peer. */
	public synchronized void removePeer(String peerId) {
		items.removeIf(item -> peerId.equals(item.getPeerId()));
	}

	/** Removes the entries of the files inside the folders. */
	public synchronized void removeFolders(List<String> folders) {
		for (String folder : folders) {
			items.removeIf(item -> item.getPath() != null && Paths.get(item.getPath()).startsWith(folder));
		}
	}

	/** Removes the entries whose file is gone. */
	public synchronized void refresh() {
		items.removeIf(item -> item.getPath() != null && !new File(item.getPath()).exists());
	}

	/** Scans the folders and adds their media. */
	public void saveItems(List<String> folders) {
		throw new UnsupportedOperationException("Media library");
	}

	/** Stores the changes made to the items. */
	public void commit() {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}
}
