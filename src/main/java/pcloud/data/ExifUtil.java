package pcloud.data;

import java.io.File;

/**
 * Reads the EXIF data of images.
 */
public class ExifUtil {

	/** The rotation in degrees (0, 90, 180, 270) that the EXIF orientation of the image names; 0 when none. */
	public static int readOrientation(File file) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}
}
