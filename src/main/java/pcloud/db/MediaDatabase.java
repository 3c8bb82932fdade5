package pcloud.db;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.common.ClipType;
import link.util.system.PlayerSettings;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.image.ImageResizer;
import pcloud.core.media.AlbumItem;
import pcloud.core.media.ArtistItem;
import pcloud.core.media.FolderItem;
import pcloud.core.media.GenreItem;
import pcloud.core.media.MediaEntry;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaReader;
import pcloud.core.media.MediaType;
import pcloud.core.relay.RelayService;
import pcloud.core.store.ConfigStore;
import pcloud.net.http.client.PeerHttpClient;

/**
 * The media library of one group: the media of the shared and save folders, their groups (albums,
 * artists, genres, folders) and their revisions. The items are kept in memory: the group's folders
 * are scanned when its library is first used, and again when POST /folders/set adds folders. The library
 * also holds the items of the group's other peers, each under its peer's id, read from the peers.
 */
public class MediaDatabase {

	private static Logger logger = LoggerFactory.getLogger(MediaDatabase.class);

	private static final Map<String, MediaDatabase> instances = new ConcurrentHashMap<String, MediaDatabase>();
	/** The device list last posted for each group. */
	private static final Map<String, JSONObject> deviceLists = new ConcurrentHashMap<String, JSONObject>();

	/** How long the reader of the other peers' items waits between two rounds. */
	private static final long PEER_READ_MILLIS = 3000;

	private final String groupId;
	/** This PC's items by id, in the order they were found. */
	private final Map<String, MediaItem> items = new LinkedHashMap<String, MediaItem>();
	/** The items of the other peers, by peer id, then by the peer's own item id. */
	private final Map<String, Map<String, MediaItem>> peerItems = new LinkedHashMap<String, Map<String, MediaItem>>();
	/** The revisions of the whole library, and those of the items of each peer ("" for this PC's own). */
	private final Map<RevisionType, Long> revisions = newRevisions();
	private final Map<String, Map<RevisionType, Long>> peerRevisions = new HashMap<String, Map<RevisionType, Long>>();
	/** The /media/revision answer of each peer when its items were last read. */
	private final Map<String, String> readRevisions = new ConcurrentHashMap<String, String>();
	/** The peers whose items are being read. */
	private final Set<String> reading = ConcurrentHashMap.newKeySet();
	/** Set when the library is dropped, which ends the reader of the peers. */
	private volatile boolean closed;
	/** The number of scans that run. */
	private final AtomicInteger scans = new AtomicInteger();
	/** The folders that a scan has read, whose new files refresh() reads. */
	private final Set<String> scannedFolders = ConcurrentHashMap.newKeySet();
	/** The file in the group's folder that keeps the bookmarks of the videos, in seconds by id. */
	private final File bookmarkFile;
	private final JSONObject bookmarks;

	private MediaDatabase(String groupId) {
		this.groupId = groupId;
		bookmarkFile = new File(ConfigStore.forUser(groupId).getFolderPath(), "bookmarks.json");
		JSONObject stored = new JSONObject();
		try {
			stored = new JSONObject(FileUtils.readFileToString(bookmarkFile, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// no bookmark stored yet
		}
		bookmarks = stored;
	}

	/** Revisions that start at the time they are made, so that they never repeat one of an earlier run. */
	private static Map<RevisionType, Long> newRevisions() {
		Map<RevisionType, Long> revisions = new EnumMap<RevisionType, Long>(RevisionType.class);
		for (RevisionType type : RevisionType.values()) {
			revisions.put(type, System.currentTimeMillis());
		}
		return revisions;
	}

	/**
	 * The library of the group key, created on first use with a scan of the group's folders and a reader of the
	 * items of the other peers.
	 */
	public static MediaDatabase getInstance(String key) {
		return instances.computeIfAbsent(key == null ? "" : key, k -> {
			MediaDatabase db = new MediaDatabase(k);
			db.scans.incrementAndGet();
			Thread scan = new Thread(() -> {
				try {
					db.saveItems(foldersOf(k));
				} catch (Exception e) {
					logger.error("scan of the library of " + k + " failed", e);
				} finally {
					db.scans.decrementAndGet();
				}
			}, "scanLibrary");
			scan.setDaemon(true);
			scan.start();
			Thread peers = new Thread(() -> {
				try {
					for (; !db.closed; Thread.sleep(PEER_READ_MILLIS)) {
						db.readPeers();
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}, "readPeers");
			peers.setDaemon(true);
			peers.start();
			return db;
		});
	}

	/** The save folders, default folder and shared folders of a group. */
	private static List<String> foldersOf(String groupId) {
		JSONObject folders = AllSharePlayClient.getFolders(groupId).getJSONObject("folders");
		List<String> paths = new ArrayList<String>();
		JSONObject save = folders.getJSONObject("savefolders");
		for (String key : save.keySet()) {
			paths.add(save.getString(key));
		}
		JSONObject shared = folders.optJSONObject("sharedfolders");
		if (shared != null && shared.has("defaultfolder")) {
			paths.add(shared.getString("defaultfolder"));
		}
		JSONArray more = shared == null ? null : shared.optJSONArray("folder");
		for (int i = 0; more != null && i < more.length(); i++) {
			paths.add(more.getString(i));
		}
		return paths;
	}

	/** Whether the page is the first one of the list (the isFirstpage key). */
	public static boolean isFirstPage(String id, String jumpIndex, int maxItems, List<?> page, int totalCount) {
		if (page.isEmpty()) {
			return totalCount == 0 || maxItems < 0;
		}
		return ((MediaEntry) page.get(0)).getAccIndex() == 0;
	}

	/** Whether the page is the last one of the list (the isLastpage key). */
	public static boolean isLastPage(String id, String jumpIndex, int maxItems, List<?> page, int totalCount) {
		if (page.isEmpty()) {
			return totalCount == 0 || maxItems > 0;
		}
		return ((MediaEntry) page.get(page.size() - 1)).getAccIndex() >= totalCount - 1;
	}

	public static void updateDeviceList(String groupId, JSONObject deviceList) {
		deviceLists.put(groupId, deviceList);
	}

	/** Whether a device list that a group posted names the peer. */
	public static boolean isListedDevice(String peerId) {
		for (JSONObject list : deviceLists.values()) {
			if (namedIds(list, new ArrayList<String>()).contains(peerId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The ids that a device list names: the strings of its arrays and the values of its "peerId"
	 * keys, at any depth.
	 */
	private static ArrayList<String> namedIds(Object node, ArrayList<String> ids) {
		if (node instanceof JSONObject) {
			JSONObject object = (JSONObject) node;
			for (String key : object.keySet()) {
				if (key.equals("peerId") && object.get(key) instanceof String) {
					ids.add(object.getString(key));
				} else {
					namedIds(object.get(key), ids);
				}
			}
		} else if (node instanceof JSONArray) {
			for (Object element : (JSONArray) node) {
				if (element instanceof String) {
					ids.add((String) element);
				} else {
					namedIds(element, ids);
				}
			}
		}
		return ids;
	}

	/**
	 * One page of the items or groups of a type, filtered by peer (null or empty for all) and search
	 * text (search in the title or group name; searchAll in the title, artist, album or genre), sorted,
	 * and paged from the cursor id or the index letter; a negative maxItems pages backwards.
	 */
	public <T> List<T> getItems(MediaType type, String peerId, String search, String searchAll, String sortOrder,
			boolean descending, String id, String jumpIndex, int maxItems) {
		return page(entries(type, peerId, search, searchAll), sortOrder, descending, id, jumpIndex, maxItems);
	}

	/**
	 * Sorts the entries by a criterion of ClipQuery.getSortOrder and answers one page of copies that
	 * know their position. The page starts after the entry of the cursor id, or at the first entry of
	 * the index letter jumpIndex, or at the first entry; with a negative maxItems it ends before the
	 * cursor or letter instead (with neither, it starts at the first entry all the same).
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> page(List<? extends MediaEntry> entries, String sortOrder, boolean descending,
			String id, String jumpIndex, int maxItems) {
		List<MediaEntry> sorted = new ArrayList<MediaEntry>(entries);
		Comparator<MediaEntry> order = comparator(sortOrder);
		sorted.sort(descending ? order.reversed() : order);
		int at = -1;
		int jump = -1;
		for (int i = 0; id != null && !id.isEmpty() && i < sorted.size() && at < 0; i++) {
			at = id.equals(sorted.get(i).getId()) ? i : -1;
		}
		if (at < 0 && jumpIndex != null && !jumpIndex.isEmpty()) {
			jump = sorted.size();
			for (int i = sorted.size() - 1; i >= 0; i--) {
				jump = sorted.get(i).getIndexLetter().compareToIgnoreCase(jumpIndex) >= 0 ? i : jump;
			}
		}
		int from;
		int to;
		if (maxItems > 0 || at < 0 && jump < 0) {
			from = at >= 0 ? at + 1 : Math.max(jump, 0);
			to = from + Math.abs(maxItems);
		} else {
			to = at >= 0 ? at : jump;
			from = to + maxItems;
		}
		from = Math.max(0, Math.min(from, sorted.size()));
		to = Math.max(from, Math.min(to, sorted.size()));
		List<T> page = new ArrayList<T>();
		for (int i = from; i < to; i++) {
			page.add((T) sorted.get(i).at(i));
		}
		return page;
	}

	/** The order of a sort criterion: date, title, name (of a folder or file), type or size; then id. */
	private static Comparator<MediaEntry> comparator(String sortOrder) {
		Comparator<MediaEntry> byLabel = Comparator.comparing(MediaDatabase::label, String.CASE_INSENSITIVE_ORDER);
		Comparator<MediaEntry> order = "date".equals(sortOrder) ? Comparator.comparingLong(MediaEntry::getModifiedDate)
				: "size".equals(sortOrder) ? Comparator.comparingLong(MediaEntry::getSize)
				: "name".equals(sortOrder) ? Comparator.comparing(MediaEntry::getName, String.CASE_INSENSITIVE_ORDER)
				: "type".equals(sortOrder) ? Comparator.comparing(MediaDatabase::mimeType) : byLabel;
		return order.thenComparing(byLabel).thenComparing(MediaEntry::getId);
	}

	/** The title of an item, the name of a group. */
	private static String label(MediaEntry entry) {
		return entry instanceof MediaItem ? entry.getTitle() : entry.getName();
	}

	private static String mimeType(MediaEntry entry) {
		return entry instanceof MediaItem ? ((MediaItem) entry).getMimeType() : "";
	}

	/** The number of all items or groups that getItems pages through. */
	public int countItems(MediaType type, String peerId, String search, String searchAll) {
		return entries(type, peerId, search, searchAll).size();
	}

	/** The number of songs in all the groups that match. */
	public int countSongs(MediaType type, String peerId, String search, String searchAll, boolean contents) {
		return countMembers(MediaType.MUSIC, type, peerId, search, searchAll);
	}

	/** The number of images in all the groups that match. */
	public int getTotalImageCount(MediaType type, String peerId, String search, String searchAll, boolean contents) {
		return countMembers(MediaType.IMAGE, type, peerId, search, searchAll);
	}

	/** The number of videos in all the groups that match. */
	public int getTotalContentCount(MediaType type, String peerId, String search, String searchAll,
			boolean contents) {
		return countMembers(MediaType.VIDEO, type, peerId, search, searchAll);
	}

	/** The number of documents in all the groups that match. */
	public int getContentCount(MediaType type, String peerId, String search, String searchAll, boolean contents) {
		return countMembers(MediaType.DOCUMENT, type, peerId, search, searchAll);
	}

	/** The number of the items of a type (memberType) in all the groups of a type that match. */
	private int countMembers(MediaType memberType, MediaType type, String peerId, String search, String searchAll) {
		Map<String, List<MediaItem>> members = groupMembers(type, peerId);
		int count = 0;
		for (MediaEntry group : entries(type, peerId, search, searchAll)) {
			for (MediaItem item : members.get(group.getId())) {
				count += item.getMediaType() == memberType ? 1 : 0;
			}
		}
		return count;
	}

	public int getCount(MediaType type, String peerId) {
		return items(type, peerId).size();
	}

	/** The summed size in bytes of the items of a type. */
	public long getTotalSize(MediaType type, String peerId) {
		long size = 0;
		for (MediaItem item : items(type, peerId)) {
			size += item.getSize();
		}
		return size;
	}

	/** Whether a scan of the library runs (the mediaScan key). */
	public boolean isScanning(String peerId) {
		if (peerId == null || peerId.isEmpty()) {
			return scans.get() > 0 || !reading.isEmpty();
		}
		return peerKey(peerId).isEmpty() ? scans.get() > 0 : reading.contains(peerId);
	}

	/** A revision of the whole library (peerId null or empty), or of the items of a peer (this PC's for its id). */
	public synchronized long getRevision(RevisionType type, String peerId) {
		return (peerId == null || peerId.isEmpty() ? revisions : revisionsOf(peerKey(peerId))).get(type);
	}

	/** The key of a peer's revisions: "" for this PC, else its id. */
	private static String peerKey(String peerId) {
		return peerId.equals(AllSharePlayClient.getLocalPeerId()) ? "" : peerId;
	}

	private synchronized Map<RevisionType, Long> revisionsOf(String peerKey) {
		return peerRevisions.computeIfAbsent(peerKey, k -> newRevisions());
	}

	/** The item or group of a type by id, or null. */
	public MediaEntry getItem(MediaType type, String peerId, String id) {
		for (MediaEntry entry : entries(type, peerId, null, null)) {
			if (entry.getId().equals(id)) {
				return entry;
			}
		}
		return null;
	}

	/** The item by id, whatever its type, or null. */
	public MediaEntry getItem(String peerId, String id) {
		return getItem(MediaType.ALL, peerId, id);
	}

	/**
	 * The item of a file of the peer, given as the url-safe Base64 of its path: the library's, else, for
	 * another peer, one made from the path; null when neither is found.
	 */
	public MediaEntry findFileItem(String peerId, String file) {
		MediaEntry item = findByUri(null, peerId, "contents/file/" + file);
		if (item == null && peerId != null && !peerId.isEmpty() && !peerId.equals(AllSharePlayClient.getLocalPeerId())) {
			item = MediaItem.fromJson(new JSONObject().put("uri", "contents/file/" + file), peerId);
		}
		return item;
	}

	/** The item of a type (every type for null) of the peer whose uri is the one given, or null. */
	public MediaEntry findByUri(MediaType type, String peerId, String uri) {
		for (MediaItem item : items(type, peerId)) {
			if (item.getUri().equals(uri)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The items of a selection body. Its view names the type (SONG, ALBUM, ARTIST, GENRE: songs; IMAGE;
	 * CLIP; DOCUMENT or FILE; none: every type) and how depth1 groups them: by album, artist, genre, by
	 * folder when isFolderView is true, else one by one. depth1 (or the body itself when it has none)
	 * selects by id: the listed ones (INCLUDE) or all but them (EXCLUDE); a depth2 entry selects
	 * likewise among the items of the group of its id.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> findItems(String peerId, JSONObject selection) {
		String view = selection.optString("view").toUpperCase();
		if (view.equals("FOLDER_ALL")) {
			// the player's folders (POST /player/metaInfo): the songs of music folders and the clips of video folders
			List<T> found = findItems(peerId, new JSONObject(selection.toString()).put("view", "SONG"));
			found.addAll(findItems(peerId, new JSONObject(selection.toString()).put("view", "CLIP")));
			return found;
		}
		MediaType type = view.startsWith("SONG") || view.equals("ALBUM") || view.equals("ARTIST")
				|| view.equals("GENRE") ? MediaType.MUSIC : view.equals("IMAGE") ? MediaType.IMAGE
				: view.equals("CLIP") ? MediaType.VIDEO : view.equals("DOCUMENT") || view.equals("FILE")
				? MediaType.DOCUMENT : null;
		MediaType groupType = "true".equals(String.valueOf(selection.opt("isFolderView"))) || view.equals("FOLDER")
				? (type == MediaType.VIDEO ? MediaType.VIDEO_FOLDER : MediaType.FOLDER)
				: view.equals("ALBUM") || view.equals("ARTIST") || view.equals("GENRE") ? MediaType.valueOf(view) : null;
		JSONObject depth1 = selection.has("depth1") ? selection.getJSONObject("depth1") : selection;
		Map<String, JSONObject> depth2 = new HashMap<String, JSONObject>();
		JSONArray refined = selection.optJSONArray("depth2");
		for (int i = 0; refined != null && i < refined.length(); i++) {
			depth2.put(refined.getJSONObject(i).getString("id"), refined.getJSONObject(i));
		}
		List<MediaItem> result = new ArrayList<MediaItem>();
		if (groupType == null) {
			select(items(type, peerId), depth1, result);
		} else {
			Predicate<String> groups = chosen(depth1);
			for (Map.Entry<String, List<MediaItem>> group : groupMembers(groupType, peerId).entrySet()) {
				List<MediaItem> members = new ArrayList<MediaItem>();
				for (MediaItem member : group.getValue()) {
					if (type == null || member.getMediaType() == type) {
						members.add(member);
					}
				}
				if (depth2.containsKey(group.getKey())) {
					select(members, depth2.get(group.getKey()), result);
				} else if (groups.test(group.getKey())) {
					result.addAll(members);
				}
			}
		}
		return (List<T>) result;
	}

	/** Adds the items that a selection (status and items) chooses. */
	private static void select(List<MediaItem> items, JSONObject selection, List<MediaItem> result) {
		Predicate<String> chosen = chosen(selection);
		for (MediaItem item : items) {
			if (chosen.test(item.getId())) {
				result.add(item);
			}
		}
	}

	/** Whether a selection (status and items) chooses an id: a listed one with INCLUDE, else another. */
	private static Predicate<String> chosen(JSONObject selection) {
		Set<String> ids = new HashSet<String>();
		JSONArray listed = selection.optJSONArray("items");
		for (int i = 0; listed != null && i < listed.length(); i++) {
			ids.add(String.valueOf(listed.get(i)));
		}
		boolean include = !"EXCLUDE".equalsIgnoreCase(selection.optString("status"));
		return id -> ids.contains(id) == include;
	}

	/**
	 * The entries of a selection body, for /media/list.meta: all of them (all is true at the one call),
	 * in the order of findItems, since list.meta pages them itself.
	 */
	public List<MediaEntry> findEntries(String peerId, JSONObject selection, boolean all) {
		return findItems(peerId, selection);
	}

	/** Copies of the items of the selection under "items" of a player request, which the player may change. */
	public ArrayList<MediaEntry> getMediaList(String peerId, JSONObject request) {
		ArrayList<MediaEntry> copies = new ArrayList<MediaEntry>();
		for (MediaEntry item : this.<MediaEntry>findItems(peerId, request.getJSONObject("items"))) {
			copies.add(item.at(item.getAccIndex()));
		}
		return copies;
	}

	/** The copies of the same content on every peer: the items of its type with its file name and size. */
	public synchronized ArrayList<MediaEntry> getPeerEntries(MediaItem item) {
		return new ArrayList<MediaEntry>(item.getCopies());
	}

	/**
	 * Deletes the files (a folder with what it holds) from disk, or moves them to the user's trash when
	 * inRecycleBin is true, removes their entries from the library and answers the files that could not be
	 * deleted.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> deleteFiles(List<File> files, boolean inRecycleBin) {
		List<File> undeleted = new ArrayList<File>();
		for (File file : files) {
			try {
				if (inRecycleBin) {
					moveToTrash(file.getAbsoluteFile());
				} else if (file.isDirectory()) {
					FileUtils.deleteDirectory(file);
				} else {
					Files.deleteIfExists(file.toPath());
				}
				removeUnder(Paths.get(file.getAbsolutePath()));
			} catch (IOException e) {
				logger.error("cannot delete " + file + ": " + e);
				undeleted.add(file);
			}
		}
		return (List<T>) undeleted;
	}

	/**
	 * Moves a file or folder to the user's trash: the desktop's where Java supports it, else the freedesktop
	 * trash folder under the user's home, with the info file that tells where it was and when it was deleted.
	 */
	private static void moveToTrash(File file) throws IOException {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
			if (!Desktop.getDesktop().moveToTrash(file)) {
				throw new IOException("the desktop did not move it to the trash");
			}
			return;
		}
		File trash = new File(System.getProperty("user.home"), ".local/share/Trash");
		new File(trash, "files").mkdirs();
		new File(trash, "info").mkdirs();
		String name = file.getName();
		for (int i = 2; new File(trash, "info/" + name + ".trashinfo").exists() || new File(trash, "files/" + name).exists(); i++) {
			name = file.getName() + "." + i;
		}
		File info = new File(trash, "info/" + name + ".trashinfo");
		String path = URLEncoder.encode(file.getPath(), "UTF-8").replace("+", "%20").replace("%2F", "/");
		Files.write(info.toPath(), ("[Trash Info]\nPath=" + path + "\nDeletionDate="
				+ new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\n").getBytes(StandardCharsets.UTF_8));
		try {
			if (file.isDirectory()) {
				FileUtils.moveDirectory(file, new File(trash, "files/" + name));
			} else {
				FileUtils.moveFile(file, new File(trash, "files/" + name));
			}
		} catch (IOException e) {
			info.delete();
			throw e;
		}
	}

	/** Deletes the selected items on a peer that this PC reaches directly. */
	public JSONObject deleteOnPeer(String peerId, JSONObject selection, String view) {
		String path = view.equals("SONG") ? "music/songs" : view.equals("IMAGE") ? "photo/images"
				: view.equals("CLIP") ? "video/clips" : "doc/files";
		return relayDelete(peerId, selection, "/api/pCloud/device/media/" + path + "/delete", view);
	}

	/** Deletes the selected items on another peer through the relay. */
	public JSONObject relayDelete(String peerId, JSONObject selection, String requestUri, String view) {
		// the same request goes to the peer, with its own peer id, for this library's group
		String url = PeerHttpClient.buildUrl(peerId, groupId, ":8080", requestUri);
		if (url == null) {
			throw new IllegalStateException("presence does not list the peer " + peerId);
		}
		try {
			return PeerHttpClient.callJson("POST", url, selection, "PEER_ID", peerId, "GUID", groupId);
		} catch (org.apache.http.client.HttpResponseException e) {
			return new JSONObject(e.getReasonPhrase());
		} catch (IOException e) {
			throw new IllegalStateException("cannot reach the peer " + peerId + ": " + e.getMessage(), e);
		} finally {
			// what the peer deleted leaves this library
			readPeer(peerId);
		}
	}

	/**
	 * Reads the items of the other peers that presence lists for the group (and that the device list of the
	 * group names, when it posted one) and drops the entries of the peers that it does not list; nothing
	 * changes while presence cannot be asked.
	 */
	private void readPeers() {
		JSONArray listed;
		try {
			listed = RelayService.listPeers(groupId);
		} catch (IOException | RuntimeException e) {
			return;
		}
		JSONObject deviceList = deviceLists.get(groupId);
		List<String> gone;
		synchronized (this) {
			gone = new ArrayList<String>(peerItems.keySet());
		}
		for (int i = 0; i < listed.length(); i++) {
			String peerId = listed.getJSONObject(i).getString("peerId");
			if (!peerId.equals(AllSharePlayClient.getLocalPeerId())
					&& (deviceList == null || namedIds(deviceList, new ArrayList<String>()).contains(peerId))) {
				gone.remove(peerId);
				readPeer(peerId);
			}
		}
		for (String peerId : gone) {
			dropPeer(peerId);
		}
	}

	/**
	 * Reads the items of a peer anew when its GET /media/revision changed since the last read: all of them, as
	 * its POST /player/metaInfo lists them, asked with its own peer id.
	 */
	private void readPeer(String peerId) {
		String service = PeerHttpClient.buildUrl(peerId, groupId, ":8080", "/api/pCloud/device");
		if (service == null) {
			return;
		}
		try {
			String revision = PeerHttpClient.callJson("GET", service + "/media/revision", null, "GUID", groupId, "PEER_ID",
					peerId).toString();
			if (revision.equals(readRevisions.get(peerId))) {
				return;
			}
			reading.add(peerId);
			JSONObject all = new JSONObject().put("items", new JSONObject().put("view", "").put("depth1",
					new JSONObject().put("status", "EXCLUDE").put("items", new JSONArray())));
			JSONArray list = PeerHttpClient.callJson("POST", service + "/player/metaInfo", all, "GUID", groupId, "PEER_ID",
					peerId).getJSONArray("items");
			Map<String, MediaItem> read = new LinkedHashMap<String, MediaItem>();
			for (int i = 0; i < list.length(); i++) {
				MediaItem item = MediaItem.fromJson(list.getJSONObject(i), peerId);
				read.put(item.getId(), item);
			}
			synchronized (this) {
				Map<String, MediaItem> old = peerItems.put(peerId, read);
				List<MediaItem> changed = new ArrayList<MediaItem>(read.values());
				changed.addAll(old == null ? Collections.<MediaItem>emptyList() : old.values());
				changed(peerId, changed);
			}
			readRevisions.put(peerId, revision);
			logger.info("read " + read.size() + " items of the peer " + peerId + " of " + groupId);
		} catch (IOException | RuntimeException e) {
			logger.error("cannot read the items of the peer " + peerId + " of " + groupId + ": " + e);
		} finally {
			reading.remove(peerId);
		}
	}

	/** Drops the entries of another peer. */
	private synchronized void dropPeer(String peerId) {
		readRevisions.remove(peerId);
		Map<String, MediaItem> dropped = peerItems.remove(peerId);
		if (dropped != null) {
			changed(peerId, dropped.values());
		}
	}

	/**
	 * The thumbnail of an item, by id, uri or path, fit in resize ("WxH") when it gives a size; null for an
	 * unknown item or one with no thumbnail.
	 */
	public ByteArrayInputStream openStream(String peerId, String idOrUri, String resize) {
		for (MediaItem item : items(null, peerId)) {
			if (item.getThumbnail() != null
					&& (idOrUri.equals(item.getId()) || idOrUri.equals(item.getUri()) || idOrUri.equals(item.getPath()))) {
				try {
					byte[] bytes = isOwn(item) ? MediaReader.readThumbnail(item) : peerThumbnail(item);
					String[] size = String.valueOf(resize).split("x");
					ByteArrayOutputStream resized = new ByteArrayOutputStream();
					if (size.length == 2 && NumberUtils.toInt(size[0]) > 0 && NumberUtils.toInt(size[1]) > 0
							&& ImageResizer.resizeStream(new ByteArrayInputStream(bytes), resized, NumberUtils.toInt(size[0]),
									NumberUtils.toInt(size[1]), ClipType.DEFAULT, 0)) {
						bytes = resized.toByteArray();
					}
					return new ByteArrayInputStream(bytes);
				} catch (Exception e) {
					logger.error("cannot read the thumbnail of " + item.getPath() + ": " + e);
				}
			}
		}
		return null;
	}

	private synchronized boolean isOwn(MediaItem item) {
		return items.get(item.getId()) == item;
	}

	/** The thumbnail of another peer's item, fetched from the peer once and kept in the cache folder. */
	private byte[] peerThumbnail(MediaItem item) throws IOException {
		File cached = new File(thumbnailPath(item.getPeerId(), item.getThumbnail() + "@" + item.getModifiedDate()));
		if (!cached.isFile()) {
			String url = PeerHttpClient.buildUrl(item.getPeerId(), groupId, ":8080", "/api/pCloud/device/" + item.getThumbnail());
			File temp = new File(cached.getPath() + ".tmp");
			PeerHttpClient.download(String.valueOf(url), temp, "GUID", groupId, "PEER_ID", item.getPeerId());
			Files.move(temp.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return Files.readAllBytes(cached.toPath());
	}

	/** Where the thumbnail of a peer's item, by uri, is cached: a file of the cache folder. */
	public String thumbnailPath(String peerId, String uri) {
		return new File(PlayerSettings.cacheDir, "thumbnail_" + DigestUtils.md5Hex(peerId + "/" + uri)).getPath();
	}

	/** The content uri of an item of the peer, given its path or the url-safe Base64 of it; null when none. */
	public String getFileUrl(String peerId, String file) {
		for (MediaItem item : items(null, peerId)) {
			if (file.equals(item.getPath()) || item.getUri().equals("contents/file/" + file)) {
				return item.getUri();
			}
		}
		return null;
	}

	/** The ids of the devices that a posted device list names (the ones whose entries stay). */
	public ArrayList<String> getMissingIds(JSONObject deviceList) {
		return namedIds(deviceList, new ArrayList<String>());
	}

	/** The ids of the peers that hold entries in the library (this PC's while it has one). */
	public synchronized ArrayList<String> getDeviceIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (MediaItem item : items(null, null)) {
			if (item.getPeerId() != null && !item.getPeerId().isEmpty() && !ids.contains(item.getPeerId())) {
				ids.add(item.getPeerId());
			}
		}
		return ids;
	}

	/**
	 * The connection of a peer is closed: this PC's drops the group's library, which the next use scans anew;
	 * another peer's drops its entries.
	 */
	public void removePeer(String peerId) {
		if (peerId.equals(AllSharePlayClient.getLocalPeerId())) {
			closed = true;
			instances.remove(groupId, this);
		} else {
			removeDevice(peerId);
		}
	}

	/** Removes every entry of a device. */
	public void removeDevice(String peerId) {
		remove(item -> peerId.equals(item.getPeerId()));
		dropPeer(peerId);
	}

	/** Removes the entries of the files inside the folders. */
	public void removeFolders(List<String> folders) {
		for (String folder : folders) {
			scannedFolders.remove(folder);
			removeUnder(Paths.get(folder).toAbsolutePath());
		}
	}

	/** Removes the entries whose file is gone and reads the files added to the scanned folders since. */
	public void refresh() {
		scans.incrementAndGet();
		try {
			remove(item -> item.getPath() != null && !new File(item.getPath()).exists());
			scan(new ArrayList<String>(scannedFolders), true);
		} finally {
			scans.decrementAndGet();
		}
	}

	/** Scans the folders (paths, as a raw list) and adds their media, or reads them anew. */
	public void saveItems(List<String> folders) {
		scans.incrementAndGet();
		try {
			scan(folders, false);
		} finally {
			scans.decrementAndGet();
		}
	}

	/** Reads the media of the folders into the library: all of them, or only the files that it does not hold. */
	private void scan(List<String> folders, boolean onlyNew) {
		for (String folder : folders) {
			List<MediaItem> found = new ArrayList<MediaItem>();
			try {
				if (Files.isDirectory(Paths.get(folder))) {
					Files.walkFileTree(Paths.get(folder).toAbsolutePath(), new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
							MediaItem item = onlyNew && hasItem(DigestUtils.md5Hex(file.toString())) ? null
									: MediaReader.read(file.toFile());
							if (item != null) {
								found.add(item);
							}
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult visitFileFailed(Path file, IOException e) {
							return FileVisitResult.CONTINUE;
						}
					});
				}
				found.sort(Comparator.comparing(MediaItem::getPath));
				synchronized (this) {
					for (MediaItem item : found) {
						item.setBookmark(bookmarks.optLong(item.getId()));
						items.put(item.getId(), item);
					}
					changed("", found);
				}
				scannedFolders.add(folder);
				logger.info("scanned " + folder + ": " + found.size() + " items");
			} catch (IOException e) {
				logger.error("cannot scan " + folder + ": " + e);
			}
		}
	}

	/** Sets the bookmark of a video, in seconds; an unknown id changes nothing. */
	public synchronized void setBookmark(String id, long seconds) {
		MediaItem item = items.get(id);
		if (item != null && item.getMediaType() == MediaType.VIDEO) {
			item.setBookmark(seconds);
			bookmarks.put(id, seconds);
		}
	}

	/** Stores the bookmarks of the videos in the group's folder, whence the scans give them back. */
	public synchronized void commit() throws IOException {
		FileUtils.writeStringToFile(bookmarkFile, bookmarks.toString(), StandardCharsets.UTF_8);
	}

	private synchronized boolean hasItem(String id) {
		return items.containsKey(id);
	}

	private void removeUnder(Path folder) {
		remove(item -> item.getPath() != null && Paths.get(item.getPath()).startsWith(folder));
	}

	private synchronized void remove(Predicate<MediaItem> gone) {
		List<MediaItem> removed = new ArrayList<MediaItem>();
		for (MediaItem item : items.values()) {
			if (gone.test(item)) {
				removed.add(item);
			}
		}
		items.values().removeAll(removed);
		changed("", removed);
	}

	/**
	 * Counts a change of items of a peer ("" for this PC's own) in the revisions of the library and of the peer,
	 * for the type of each item, and links the copies of each content anew.
	 */
	private synchronized void changed(String peerKey, Collection<MediaItem> changed) {
		for (Map<RevisionType, Long> counted : Arrays.asList(revisions, revisionsOf(peerKey))) {
			for (MediaItem item : changed) {
				RevisionType type = item.getMediaType() == MediaType.MUSIC ? RevisionType.MUSIC
						: item.getMediaType() == MediaType.IMAGE ? RevisionType.PHOTO
						: item.getMediaType() == MediaType.VIDEO ? RevisionType.VIDEO : RevisionType.DOC;
				counted.put(type, counted.get(type) + 1);
			}
			if (!changed.isEmpty()) {
				counted.put(RevisionType.MDB, counted.get(RevisionType.MDB) + 1);
			}
		}
		MediaItem.linkCopies(items(null, null));
	}

	/**
	 * The items of a type (all types for null or ALL) held by a peer (every peer for null or empty), this PC's
	 * first.
	 */
	private synchronized List<MediaItem> items(MediaType type, String peerId) {
		List<MediaItem> all = new ArrayList<MediaItem>(items.values());
		for (Map<String, MediaItem> peer : peerItems.values()) {
			all.addAll(peer.values());
		}
		List<MediaItem> result = new ArrayList<MediaItem>();
		for (MediaItem item : all) {
			if ((type == null || type == MediaType.ALL || item.getMediaType() == type)
					&& (peerId == null || peerId.isEmpty() || peerId.equals(item.getPeerId()))) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * The items of each group of a type, by group id: albums, artists and genres of songs; folders of
	 * the songs, images and documents (FOLDER) or of the videos (VIDEO_FOLDER) right inside them.
	 */
	private Map<String, List<MediaItem>> groupMembers(MediaType type, String peerId) {
		Map<String, List<MediaItem>> groups = new LinkedHashMap<String, List<MediaItem>>();
		for (MediaItem item : items(null, peerId)) {
			MediaType itemType = item.getMediaType();
			String key = type == MediaType.ALBUM && itemType == MediaType.MUSIC ? item.getAlbum()
					: type == MediaType.ARTIST && itemType == MediaType.MUSIC ? item.getArtist()
					: type == MediaType.GENRE && itemType == MediaType.MUSIC ? item.getGenre()
					: type == MediaType.FOLDER && itemType != MediaType.VIDEO
							|| type == MediaType.VIDEO_FOLDER && itemType == MediaType.VIDEO
							? new File(item.getPath()).getParent() : null;
			if (key != null) {
				groups.computeIfAbsent(MediaEntry.groupId(type, key), k -> new ArrayList<MediaItem>()).add(item);
			}
		}
		return groups;
	}

	/** The items or groups of a type held by a peer whose title (or group name) holds search. */
	private List<MediaEntry> entries(MediaType type, String peerId, String search, String searchAll) {
		List<MediaEntry> result = new ArrayList<MediaEntry>();
		if (type == MediaType.ALBUM || type == MediaType.ARTIST || type == MediaType.GENRE
				|| type == MediaType.FOLDER || type == MediaType.VIDEO_FOLDER) {
			for (Map.Entry<String, List<MediaItem>> group : groupMembers(type, peerId).entrySet()) {
				List<MediaItem> members = group.getValue();
				MediaItem first = members.get(0);
				MediaEntry entry = type == MediaType.ALBUM ? new AlbumItem(group.getKey(), first.getAlbum(), members)
						: type == MediaType.ARTIST ? new ArtistItem(group.getKey(), first.getArtist(), members)
						: type == MediaType.GENRE ? new GenreItem(group.getKey(), first.getGenre(), members)
						: new FolderItem(group.getKey(), new File(first.getPath()).getParent(), members);
				if (holds(entry.getName(), search)) {
					result.add(entry);
				}
			}
			return result;
		}
		for (MediaItem item : items(type, peerId)) {
			if (holds(item.getTitle(), search) && (holds(item.getTitle(), searchAll) || holds(item.getArtist(), searchAll)
					|| holds(item.getAlbum(), searchAll) || holds(item.getGenre(), searchAll))) {
				result.add(item);
			}
		}
		return result;
	}

	/** Whether a text holds the search text, in any case; an empty search is held by all. */
	private static boolean holds(String text, String search) {
		return search == null || search.isEmpty() || text != null && text.toLowerCase().contains(search.toLowerCase());
	}
}
