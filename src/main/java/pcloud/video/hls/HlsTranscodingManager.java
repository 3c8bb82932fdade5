package pcloud.video.hls;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transcodes videos to HLS for streaming to a peer, and keeps the state of each stream.
 */
public class HlsTranscodingManager {

	/** The transcoding state of the streams of a peer, or null. */
	public static JSONObject getStatus(String peerId) {
		throw new UnsupportedOperationException("Playback");
	}

	/** Resets the resume point of one stream. Null when it failed. */
	public static JSONObject resetBookmark(String fileId, String resolution, String peerId, String groupId) {
		throw new UnsupportedOperationException("Playback");
	}

	/** Stops one stream. Null when it failed. */
	public static JSONObject stopStreaming(String fileId, String resolution, String peerId, String groupId) {
		throw new UnsupportedOperationException("Playback");
	}

	public static JSONObject resetBookmarks(JSONArray items, String resolution, String peerId, String groupId)
			throws IOException {
		throw new UnsupportedOperationException("Playback");
	}

	public static JSONObject stopStreamings(JSONArray items, String resolution, String peerId, String groupId)
			throws IOException {
		throw new UnsupportedOperationException("Playback");
	}

	/** Starts transcoding a video at resolution "WxH" from the start time stime. */
	public static boolean transcode(String fileId, String resolution, String stime, String groupId,
			HttpServletResponse response) {
		throw new UnsupportedOperationException("Playback");
	}
}
