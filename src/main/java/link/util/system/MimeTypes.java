package link.util.system;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FilenameUtils;

/**
 * The MIME types of the file extensions of media and documents, both ways; the library takes the files
 * whose extension is here, and the type prefix tells their media type.
 */
public class MimeTypes {

	/** Extension to MIME type; the first extension of a type is the one that extensionOf answers. */
	private static final Map<String, String> TYPES = new LinkedHashMap<String, String>();

	static {
		String[] pairs = { "mp3 audio/mpeg", "m4a audio/mp4", "aac audio/aac", "flac audio/flac", "ogg audio/ogg",
				"wav audio/wav", "wma audio/x-ms-wma", "aif audio/aiff", "aiff audio/aiff", "jpg image/jpeg",
				"jpeg image/jpeg", "png image/png", "gif image/gif", "bmp image/bmp", "tif image/tiff",
				"tiff image/tiff", "webp image/webp", "heic image/heic", "mp4 video/mp4", "m4v video/x-m4v",
				"mov video/quicktime", "avi video/x-msvideo", "mkv video/x-matroska", "wmv video/x-ms-wmv",
				"asf video/x-ms-asf", "3gp video/3gpp", "webm video/webm", "flv video/x-flv", "mpg video/mpeg",
				"mpeg video/mpeg", "ts video/mp2t", "pdf application/pdf", "txt text/plain", "rtf application/rtf",
				"doc application/msword", "xls application/vnd.ms-excel", "ppt application/vnd.ms-powerpoint",
				"docx application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"xlsx application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"pptx application/vnd.openxmlformats-officedocument.presentationml.presentation",
				"odt application/vnd.oasis.opendocument.text", "hwp application/x-hwp" };
		for (String pair : pairs) {
			TYPES.put(pair.split(" ")[0], pair.split(" ")[1]);
		}
	}

	/** The type of a file whose extension is not in the table. */
	public static final String UNKNOWN = "application/octet-stream";

	/** The MIME type of a file name, by its extension; never null. */
	public static String mimeTypeOf(String fileName) {
		String type = TYPES.get(FilenameUtils.getExtension(fileName).toLowerCase());
		return type == null ? UNKNOWN : type;
	}

	/** The file extension, without the dot, of a MIME type: else its subtype. */
	public static String extensionOf(String mimeType) {
		String type = mimeType.split(";")[0].trim().toLowerCase();
		for (Entry<String, String> entry : TYPES.entrySet()) {
			if (entry.getValue().equals(type)) {
				return entry.getKey();
			}
		}
		return type.substring(type.indexOf('/') + 1);
	}
}
