package pcloud.core.playback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.common.ClipType;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.image.ImageResizer;
import pcloud.core.media.MediaEntry;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaType;
import pcloud.db.MediaDatabase;
import pcloud.net.http.client.PeerHttpClient;
import pcloud.video.hls.HlsTranscodingManager;

/**
 * Writes the bytes of a library item or a file to a response, with byte ranges. It is also the handler of the
 * forward port: GET /api/pCloud/forward/<device>/<contentId> answers a peer's content, fetched from the peer's
 * /player/streaming, for the local player.
 */
@Path("/api/pCloud/forward")
public class StreamingHandler {
	private static Logger logger = LoggerFactory.getLogger(StreamingHandler.class);

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	@GET
	@Path("/{device}/{id:.*}")
	public void forward(@PathParam("device") String device, @PathParam("id") String contentId,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		stream(device, contentId, null, "OFF", 0, request, response, true);
	}

	/**
	 * Writes the library item of the request's group with the content id; with forward, the content of the peer
	 * peerId, from the peer. Images are resized to "WxH" and, with rotation "ON", turned upright by orientation
	 * degrees (else by their own orientation).
	 */
	public static void stream(String peerId, String contentId, String resize, String rotation, double orientation,
			HttpServletRequest request, HttpServletResponse response, boolean forward) {
		try {
			if (forward) {
				proxy(peerId, contentId, request, response);
				return;
			}
			MediaItem item = find(AllSharePlayClient.getGroupId(request), contentId);
			if (item == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			Matcher size = Pattern.compile("(\\d+)x(\\d+)").matcher(resize == null ? "" : resize);
			boolean turn = "ON".equals(rotation);
			if (item.getMediaType() == MediaType.IMAGE && (size.matches() || turn)) {
				ByteArrayOutputStream image = new ByteArrayOutputStream();
				try (InputStream in = new FileInputStream(item.getPath())) {
					if (ImageResizer.resizeStream(in, image, size.matches() ? Integer.parseInt(size.group(1)) : Integer.MAX_VALUE,
							size.matches() ? Integer.parseInt(size.group(2)) : Integer.MAX_VALUE, ClipType.DEFAULT,
							turn ? -(orientation != 0 ? orientation : item.getOrientation()) : 0)) {
						headers(response, item.getMimeType(), image.size());
						image.writeTo(response.getOutputStream());
						response.flushBuffer();
						return;
					}
				}
			}
			send(new File(item.getPath()), item.getMimeType(), request, response);
		} catch (IOException e) {
			logger.error("cannot stream " + contentId + ": " + e);
		}
	}

	/** The item of the group's library by id. */
	private static MediaItem find(String groupId, String contentId) {
		MediaEntry entry = MediaDatabase.getInstance(groupId).getItem(MediaType.ALL, null, contentId);
		return entry instanceof MediaItem ? (MediaItem) entry : null;
	}

	/** A file of the HLS output by its path under the cache folder (hls/...), else null. */
	private static File hlsFile(String contentId) {
		File file = new File(HlsTranscodingManager.outputDir().getParentFile(), contentId);
		return file.toPath().normalize().startsWith(HlsTranscodingManager.outputDir().toPath()) && file.isFile() ? file : null;
	}

	/** Answers the content of the peer: the peer's /player/streaming, asked for the range that was asked. */
	private static void proxy(String peerId, String contentId, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String groupId = AllSharePlayClient.getCurrentUserId();
		String url = PeerHttpClient.buildUrl(peerId, groupId, ":8080", "/api/pCloud/device/player/streaming/" + contentId);
		if (url == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		PeerHttpClient client = new PeerHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			get.setHeader("PEER_ID", peerId);
			get.setHeader("GUID", groupId);
			if (request.getHeader("Range") != null) {
				get.setHeader("Range", request.getHeader("Range"));
			}
			HttpResponse answer = client.execute(get);
			response.setStatus(answer.getStatusLine().getStatusCode());
			for (String name : new String[] { "Content-Type", "Content-Length", "Content-Range", "Accept-Ranges" }) {
				Header header = answer.getFirstHeader(name);
				if (header != null) {
					response.setHeader(name, header.getValue());
				}
			}
			if (answer.getEntity() != null) {
				answer.getEntity().writeTo(response.getOutputStream());
			}
			response.flushBuffer();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/** The headers of a stream of a library item or an HLS file, for HEAD; 404 for an unknown one. */
	public static void writeHeaders(String contentId, HttpServletRequest request, HttpServletResponse response) {
		MediaItem item = find(AllSharePlayClient.getGroupId(request), contentId);
		File file = item != null ? new File(item.getPath()) : hlsFile(contentId);
		try {
			if (file == null || !file.isFile()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				headers(response, item != null ? item.getMimeType() : mimeType(file), file.length());
			}
		} catch (IOException e) {
			logger.error("cannot answer HEAD of " + contentId + ": " + e);
		}
	}

	/** Writes the library item of the current group with the id, or the HLS file (hls/...). */
	public static void sendFile(String contentId, HttpServletResponse response) {
		MediaItem item = find(AllSharePlayClient.getCurrentUserId(), contentId);
		File file = item != null ? new File(item.getPath()) : hlsFile(contentId);
		try {
			if (file == null || !file.isFile()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				send(file, item != null ? item.getMimeType() : mimeType(file), null, response);
			}
		} catch (IOException e) {
			logger.error("cannot send " + contentId + ": " + e);
		}
	}

	private static String mimeType(File file) throws IOException {
		String type = file.getName().endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
				: file.getName().endsWith(".ts") ? "video/mp2t" : Files.probeContentType(file.toPath());
		return type == null ? "application/octet-stream" : type;
	}

	private static void headers(HttpServletResponse response, String mimeType, long length) {
		response.setContentType(mimeType);
		response.setHeader("Content-Length", String.valueOf(length));
		response.setHeader("Accept-Ranges", "bytes");
	}

	/** Writes the file, or the byte range of the request's Range header (206; 416 when it lies outside). */
	private static void send(File file, String mimeType, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		long length = file.length();
		long from = 0;
		long to = length - 1;
		Matcher range = RANGE.matcher(request == null || request.getHeader("Range") == null ? "" : request.getHeader("Range"));
		if (range.matches() && !(range.group(1) + range.group(2)).isEmpty()) {
			if (range.group(1).isEmpty()) {
				from = Math.max(0, length - Long.parseLong(range.group(2)));
			} else {
				from = Long.parseLong(range.group(1));
				to = range.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(range.group(2)));
			}
			if (from > to) {
				response.setHeader("Content-Range", "bytes */" + length);
				response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			response.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		headers(response, mimeType, to - from + 1);
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(from);
			OutputStream out = response.getOutputStream();
			byte[] buffer = new byte[65536];
			for (long left = to - from + 1; left > 0;) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (n < 0) {
					break;
				}
				out.write(buffer, 0, n);
				left -= n;
			}
		}
		response.flushBuffer();
	}
}
