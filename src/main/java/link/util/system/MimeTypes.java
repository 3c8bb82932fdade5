package link.util.system;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FilenameUtils;

/**
 * The MIME types of the file extensions of media and documents, both ways.
 */
public class MimeTypes {

	/** Extension to MIME type; the first extension of a type is the one that extensionOf answers. */
	private static final Map<String, String> TYPES = new LinkedHashMap<String, String>();

	static {
		String[] pairs = { "jpg image/jpeg", "jpeg image/jpeg", "png image/png", "gif image/gif", "bmp image/bmp",
				"webp image/webp", "mp3 audio/mpeg", "wav audio/wav", "m4a audio/mp4", "flac audio/flac",
				"ogg audio/ogg", "wma audio/x-ms-wma", "mp4 video/mp4", "avi video/x-msvideo", "mkv video/x-matroska",
				"wmv video/x-ms-wmv", "mov video/quicktime", "mpg video/mpeg", "ts video/mp2t", "3gp video/3gpp",
				"webm video/webm", "txt text/plain", "html text/html", "xml text/xml", "pdf application/pdf",
				"doc application/msword", "xls application/vnd.ms-excel", "ppt application/vnd.ms-powerpoint",
				"docx application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"xlsx application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"pptx application/vnd.openxmlformats-officedocument.presentationml.presentation",
				"zip application/zip" };
		for (String pair : pairs) {
			TYPES.put(pair.split(" ")[0], pair.split(" ")[1]);
		}
	}

	/** The MIME type of a file name, by its extension; never null. */
	public static String mimeTypeOf(String fileName) {
		String type = TYPES.get(FilenameUtils.getExtension(fileName).toLowerCase());
		return type == null ? "application/octet-stream" : type;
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
