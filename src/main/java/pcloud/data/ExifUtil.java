package pcloud.data;

import java.io.File;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

/**
 * Reads the EXIF data of images.
 */
public class ExifUtil {

	/** The rotation in degrees (0, 90, 180, 270) that the EXIF orientation of the image names; 0 when none. */
	public static int readOrientation(File file) {
		try {
			Metadata metadata = ImageMetadataReader.readMetadata(file);
			ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (ifd0 != null && ifd0.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
				switch (ifd0.getInt(ExifIFD0Directory.TAG_ORIENTATION)) {
				case 3: return 180;
				case 6: return 90;
				case 8: return 270;
				default: return 0;
				}
			}
		} catch (Exception e) {
			// a file with no readable EXIF is not turned
		}
		return 0;
	}
}
