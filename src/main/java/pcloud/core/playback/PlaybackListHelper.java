package pcloud.core.playback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.core.media.MediaEntry;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaType;

/**
 * Builds the play lists that the local player is given, and saves their bookmarks.
 */
public class PlaybackListHelper {

	/** Asks a peer for its media list. The answer has an "error" key when that failed. */
	public static JSONObject fetchRemoteMediaList(String deviceId, JSONObject request, String relay) {
		throw new UnsupportedOperationException("Playback");
	}

	public static ArrayList<MediaItem> parseMediaList(JSONObject mediaList, String deviceId) {
		throw new UnsupportedOperationException("Playback");
	}

	/** The items of a client's metaList. */
	public static ArrayList<MediaItem> buildMediaList(MediaType tab, String peerId, JSONArray metaList, String deviceId,
			String groupId) {
		throw new UnsupportedOperationException("Playback");
	}

	/** Writes the play list for the player. */
	public static boolean preparePlayList(ArrayList<MediaItem> items, String player, String deviceId, String udn) {
		throw new UnsupportedOperationException("Playback");
	}

	public static void saveDmsBookmarks(ArrayList<MediaItem> items, String udn) {
		throw new UnsupportedOperationException("Playback");
	}

	public static void saveRemoteBookmarks(ArrayList<MediaItem> items, JSONObject request, String deviceId, String relay,
			String groupId) {
		throw new UnsupportedOperationException("Playback");
	}

	public static JSONArray toJsonArray(ArrayList<MediaEntry> entries) {
		throw new UnsupportedOperationException("Playback");
	}
}
