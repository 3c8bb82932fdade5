package pcloud.core.playback;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the bytes of a library item or a file to a response.
 */
public class StreamingHandler {

	/** Images are resized to "WxH" and, with rotation "ON", rotated by orientation degrees. */
	public static void stream(String peerId, String contentId, String resize, String rotation, double orientation,
			HttpServletRequest request, HttpServletResponse response, boolean flag) {
		throw new UnsupportedOperationException("Playback");
	}

	/** The headers of a stream, for HEAD. */
	public static void writeHeaders(String contentId, HttpServletRequest request, HttpServletResponse response) {
		throw new UnsupportedOperationException("Playback");
	}

	public static void sendFile(String contentId, HttpServletResponse response) {
		throw new UnsupportedOperationException("Playback");
	}
}
