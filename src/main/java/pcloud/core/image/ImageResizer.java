package pcloud.core.image;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import link.util.common.ClipType;

/**
 * Scales images to fit a size and rotates them.
 */
public class ImageResizer {

	/**
	 * Scales the image to fit maxWidth x maxHeight (Integer.MAX_VALUE: no limit), rotates it and writes
	 * it to out. False when the image could not be processed.
	 */
	public static boolean resizeStream(InputStream in, OutputStream out, int maxWidth, int maxHeight, ClipType type,
			double rotationInDegree) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}

	/** As resizeStream, from a file to the file dir/outName, which is answered (null on failure). */
	public static File resizeFile(File src, int maxWidth, int maxHeight, ClipType type, String dir, String outName,
			double rotationInDegree) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}
}
