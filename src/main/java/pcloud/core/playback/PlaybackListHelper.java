package pcloud.core.playback;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.system.PlayerSettings;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.media.MediaEntry;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaType;
import pcloud.db.MediaDatabase;
import pcloud.net.http.client.PeerHttpClient;

/**
 * Builds the play lists that the local player is given, and saves their bookmarks. A play list is the M3U
 * file <data folder>/<player>.m3u (MusicPlayer, VideoPlayer), which the player opens when the tray agent is
 * told MEDIA_PLAY: the paths of this PC's items, and the URLs of the forward port (the setting
 * pcloud.forwardPort) for a peer's items, each video starting at its bookmark.
 */
public class PlaybackListHelper {
	private static Logger logger = LoggerFactory.getLogger(PlaybackListHelper.class);

	/** The URL at which the forward port of this PC serves a content of a peer. */
	private static String forwardUrl(String deviceId, String contentId) {
		return "http://localhost:" + System.getProperty("pcloud.forwardPort", "16716") + "/api/pCloud/forward/" + deviceId
				+ "/" + contentId;
	}

	/** The URL of a path of a peer of the current group, through the relay or not; null when not listed. */
	private static String peerUrl(String deviceId, String groupId, String relay, String path) {
		return PeerHttpClient.buildUrl(deviceId, groupId, "ON".equals(relay) ? "" : ":8080", "/api/pCloud/device" + path);
	}

	/**
	 * Asks a peer for the items of the selection of a player request, with its POST /player/metaInfo. The answer
	 * has an "error" key when that failed.
	 */
	public static JSONObject fetchRemoteMediaList(String deviceId, JSONObject request, String relay) {
		String groupId = AllSharePlayClient.getCurrentUserId();
		try {
			String url = peerUrl(deviceId, groupId, relay, "/player/metaInfo");
			if (url == null) {
				return new JSONObject().put("error", "presence does not list the peer " + deviceId);
			}
			JSONObject selection = new JSONObject().put("items", request.getJSONObject("items"));
			return PeerHttpClient.callJson("POST", url, selection, "PEER_ID", deviceId, "GUID", groupId);
		} catch (IOException | RuntimeException e) {
			logger.error("cannot get the media list of " + deviceId + ": " + e);
			return new JSONObject().put("error", String.valueOf(e.getMessage()));
		}
	}

	/** The items of a peer's POST /player/metaInfo answer, streamed through the forward port. */
	public static ArrayList<MediaItem> parseMediaList(JSONObject mediaList, String deviceId) {
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		JSONArray list = mediaList.optJSONArray("items");
		for (int i = 0; list != null && i < list.length(); i++) {
			items.add(remote(list.getJSONObject(i), deviceId));
		}
		return items;
	}

	/** The item of an entry of a peer, streamed through the forward port, or of a media server, at its uri. */
	private static MediaItem remote(JSONObject entry, String deviceId) {
		MediaItem item = MediaItem.fromJson(entry, deviceId);
		item.setLocal(false);
		item.setUrl("DMS".equalsIgnoreCase(deviceId) ? item.getUri() : forwardUrl(deviceId, item.getContentId()));
		return item;
	}

	/**
	 * The items of a client's metaList: this PC's from the group's library by id (a bookmark that the list gives
	 * is kept there), a media server's (DMS) at their uri, another peer's through the forward port.
	 */
	public static ArrayList<MediaItem> buildMediaList(MediaType tab, String peerId, JSONArray metaList, String deviceId,
			String groupId) {
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		MediaDatabase db = MediaDatabase.getInstance(groupId);
		for (int i = 0; i < metaList.length(); i++) {
			JSONObject meta = metaList.getJSONObject(i);
			if ("LOCAL".equalsIgnoreCase(deviceId)) {
				MediaEntry item = db.getItem(tab == MediaType.VIDEO ? MediaType.VIDEO : MediaType.MUSIC, null,
						meta.optString("id"));
				if (item != null && meta.has("bookmark")) {
					db.setBookmark(item.getId(), meta.getLong("bookmark"));
				}
				if (item != null) {
					items.add((MediaItem) item);
				}
			} else {
				items.add(remote(meta, deviceId));
			}
		}
		return items;
	}

	private static File playList(String player) {
		return new File(PlayerSettings.dataDir, player + ".m3u");
	}

	/** The bookmarks saved for the items of a media server, by item id. */
	private static File dmsBookmarks() {
		return new File(PlayerSettings.dataDir, "dms-bookmarks.json");
	}

	private static synchronized JSONObject readDmsBookmarks() {
		try {
			return dmsBookmarks().isFile() ? new JSONObject(new String(Files.readAllBytes(dmsBookmarks().toPath()),
					StandardCharsets.UTF_8)) : new JSONObject();
		} catch (IOException | RuntimeException e) {
			logger.error("cannot read " + dmsBookmarks() + ": " + e);
			return new JSONObject();
		}
	}

	/**
	 * Writes the play list for the player: false when it cannot be written. An item of a media server (udn)
	 * without a bookmark of its own starts at the one saved for it.
	 */
	public static boolean preparePlayList(ArrayList<MediaItem> items, String player, String deviceId, String udn) {
		JSONObject saved = udn == null || udn.isEmpty() ? new JSONObject() : readDmsBookmarks().optJSONObject(udn);
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (MediaItem item : items) {
			JSONObject json = item.toJson();
			long bookmark = item.getBookmark() > 0 || saved == null ? item.getBookmark() : saved.optLong(item.getId());
			m3u.append("#EXTINF:").append(item.getDuration() / 1000).append(',').append(item.getTitle()).append('\n');
			if (bookmark > 0) {
				m3u.append("#EXTVLCOPT:start-time=").append(bookmark).append('\n');
			}
			m3u.append(json.has("url") ? json.getString("url") : item.getPath()).append('\n');
		}
		try {
			Files.write(playList(player).toPath(), m3u.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			logger.error("cannot write the play list " + playList(player) + ": " + e);
			return false;
		}
	}

	/** Keeps the bookmarks of the items of a media server, by udn and item id. */
	public static synchronized void saveDmsBookmarks(ArrayList<MediaItem> items, String udn) {
		JSONObject all = readDmsBookmarks();
		JSONObject server = all.has(udn) ? all.getJSONObject(udn) : new JSONObject();
		for (MediaItem item : items) {
			server.put(item.getId(), item.getBookmark());
		}
		try {
			Files.write(dmsBookmarks().toPath(), all.put(udn, server).toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.error("cannot save the bookmarks of " + udn + ": " + e);
		}
	}

	/** Sets the bookmarks of the items ({"items":[toJson..]}) on the peer, with its PUT /media/video/clips/bookmark. */
	public static void saveRemoteBookmarks(ArrayList<MediaItem> items, JSONObject request, String deviceId, String relay,
			String groupId) {
		JSONArray list = request.getJSONArray("items");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			String url = peerUrl(deviceId, groupId, relay, "/media/video/clips/bookmark/" + item.getString("id") + "/"
					+ item.getLong("bookmark"));
			try {
				if (url == null) {
					throw new IOException("presence does not list the peer");
				}
				PeerHttpClient.callJson("PUT", url, null, "PEER_ID", deviceId, "GUID", groupId);
			} catch (IOException e) {
				logger.error("cannot save the bookmark of " + item.getString("id") + " on " + deviceId + ": " + e);
			}
		}
	}

	/** The items as toJson writes them (the answer of POST /player/metaInfo). */
	public static JSONArray toJsonArray(ArrayList<MediaEntry> entries) {
		JSONArray array = new JSONArray();
		for (MediaEntry entry : entries) {
			array.put(((MediaItem) entry).toJson());
		}
		return array;
	}
}
