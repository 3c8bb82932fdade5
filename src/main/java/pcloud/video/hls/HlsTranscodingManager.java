package pcloud.video.hls;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.system.PlayerSettings;
import pcloud.core.media.MediaEntry;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaType;
import pcloud.db.MediaDatabase;

/**
 * Transcodes videos of the library to HLS for streaming to a peer, with the ffmpeg of the OS, and keeps the
 * state of each stream: a video at a resolution, of the peer that holds it (this PC). The output of a stream
 * is <cache folder>/hls/<id>_<resolution>/index.m3u8 with its segments, served at player/file/hls/...
 */
public class HlsTranscodingManager {
	private static Logger logger = LoggerFactory.getLogger(HlsTranscodingManager.class);

	/** How long transcode waits for the first segments, in milliseconds. */
	private static final long START_WAIT = 30000;

	/** The streams by "id_resolution". */
	private static final Map<String, Stream> streams = new ConcurrentHashMap<String, Stream>();

	private static class Stream {
		final String id;
		final String resolution;
		final String peerId;
		final File dir;
		Process process;
		String state = "STOPPED";
		long start;

		Stream(String id, String resolution, String peerId) {
			this.id = id;
			this.resolution = resolution;
			this.peerId = peerId;
			this.dir = new File(outputDir(), id + "_" + resolution);
		}

		synchronized JSONObject toJson() {
			return new JSONObject().put("id", id).put("resolution", resolution).put("peerId", peerId).put("state", state)
					.put("stime", start).put("playlist", "player/file/hls/" + dir.getName() + "/index.m3u8");
		}

		/** Ends the transcoder and deletes the output. */
		synchronized void stop() throws IOException {
			if (process != null) {
				process.destroy();
				try {
					process.waitFor();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			state = "STOPPED";
			FileUtils.deleteDirectory(dir);
		}
	}

	public static File outputDir() {
		return new File(PlayerSettings.cacheDir, "hls");
	}

	/** The streams of the videos of a peer: {peerId, streams:[{id, resolution, peerId, state, stime, playlist}]}. */
	public static JSONObject getStatus(String peerId) {
		JSONArray list = new JSONArray();
		for (Stream stream : streams.values()) {
			if (stream.peerId.equals(peerId)) {
				list.put(stream.toJson());
			}
		}
		return new JSONObject().put("peerId", peerId).put("streams", list);
	}

	/** The stream of the peer's video at the resolution, or null. */
	private static Stream find(String fileId, String resolution, String peerId) {
		Stream stream = streams.get(fileId + "_" + resolution);
		return stream != null && stream.peerId.equals(peerId) ? stream : null;
	}

	/**
	 * Resets the resume point of one stream: the bookmark of its video, where a transcode without a start time
	 * begins. Null when the peer has no such stream.
	 */
	public static JSONObject resetBookmark(String fileId, String resolution, String peerId, String groupId) {
		Stream stream = find(fileId, resolution, peerId);
		if (stream == null) {
			return null;
		}
		MediaDatabase.getInstance(groupId).setBookmark(fileId, 0);
		return stream.toJson().put("result", "OK").put("bookmark", 0);
	}

	/** Stops one stream and deletes its output. Null when the peer has no such stream or it cannot be stopped. */
	public static JSONObject stopStreaming(String fileId, String resolution, String peerId, String groupId) {
		Stream stream = find(fileId, resolution, peerId);
		try {
			if (stream != null) {
				stream.stop();
				return stream.toJson().put("result", "OK");
			}
		} catch (IOException e) {
			logger.error("cannot stop the stream of " + fileId + ": " + e);
		}
		return null;
	}

	public static JSONObject resetBookmarks(JSONArray items, String resolution, String peerId, String groupId)
			throws IOException {
		return each(items, resolution, peerId, groupId, false);
	}

	public static JSONObject stopStreamings(JSONArray items, String resolution, String peerId, String groupId)
			throws IOException {
		return each(items, resolution, peerId, groupId, true);
	}

	/**
	 * Resets or stops the stream of each item (an id, or an object with an id): {"result":"OK","items":[..]}, an
	 * item whose stream is unknown answering -706354; null when no item has a stream.
	 */
	private static JSONObject each(JSONArray items, String resolution, String peerId, String groupId, boolean stop)
			throws IOException {
		JSONArray results = new JSONArray();
		boolean any = false;
		for (int i = 0; i < items.length(); i++) {
			Object item = items.get(i);
			String id = item instanceof JSONObject ? ((JSONObject) item).getString("id") : String.valueOf(item);
			Stream stream = find(id, resolution, peerId);
			if (stream != null && stop) {
				stream.stop();
			}
			JSONObject result = stream == null ? null : stop ? stream.toJson() : resetBookmark(id, resolution, peerId, groupId);
			results.put(result == null ? new JSONObject().put("id", id).put("result", "-706354") : result.put("result", "OK"));
			any |= result != null;
		}
		return any ? new JSONObject().put("result", "OK").put("items", results) : null;
	}

	/**
	 * Transcodes a video of the group's library to HLS at resolution "WxH" (the picture fits in it), from the
	 * start time stime in seconds, else from its bookmark, and waits until the play list has its first segments.
	 * The Content-Location header of the response gives the play list. False when the video is unknown or
	 * ffmpeg made no play list.
	 */
	public static boolean transcode(String fileId, String resolution, String stime, String groupId,
			HttpServletResponse response) throws IOException, InterruptedException {
		MediaEntry item = MediaDatabase.getInstance(groupId).getItem(MediaType.VIDEO, null, fileId);
		String[] size = resolution.split("x");
		if (item == null || !resolution.matches("\\d+x\\d+")) {
			return false;
		}
		Stream stream = streams.computeIfAbsent(fileId + "_" + resolution, k -> new Stream(fileId, resolution, item.getPeerId()));
		File playList = new File(stream.dir, "index.m3u8");
		synchronized (stream) {
			stream.stop();
			stream.dir.mkdirs();
			stream.start = stime == null || stime.isEmpty() ? ((MediaItem) item).getBookmark() : Long.parseLong(stime);
			stream.process = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-ss", String.valueOf(stream.start),
					"-i", item.getPath(), "-vf", "scale=" + size[0] + ":" + size[1]
							+ ":force_original_aspect_ratio=decrease,scale=trunc(iw/2)*2:trunc(ih/2)*2",
					"-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "hls", "-hls_time", "4",
					"-hls_list_size", "0", "-hls_segment_filename", new File(stream.dir, "segment%d.ts").getPath(),
					playList.getPath()).redirectErrorStream(true).redirectOutput(new File(outputDir(), stream.dir.getName() + ".log"))
					.start();
			stream.state = "TRANSCODING";
			final Process process = stream.process;
			Thread watch = new Thread(() -> {
				try {
					int exit = process.waitFor();
					synchronized (stream) {
						if (stream.process == process && stream.state.equals("TRANSCODING")) {
							stream.state = exit == 0 ? "DONE" : "ERROR";
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}, "hls-" + stream.dir.getName());
			watch.setDaemon(true);
			watch.start();
		}
		for (long waited = 0; waited < START_WAIT && !playList.isFile() && stream.process.isAlive(); waited += 100) {
			Thread.sleep(100);
		}
		if (!playList.isFile()) {
			logger.error("ffmpeg made no HLS play list of " + item.getPath() + ", see " + outputDir() + "/" + stream.dir.getName() + ".log");
			return false;
		}
		response.setHeader("Content-Location", stream.toJson().getString("playlist"));
		return true;
	}
}
