package link.util.system;

public class MimeTypes {

	/** The MIME type of a file name, by its extension; never null. */
	public static String mimeTypeOf(String fileName) {
		throw new UnsupportedOperationException("Download and action");
	}

	/** The file extension, without the dot, of a MIME type. */
	public static String extensionOf(String mimeType) {
		throw new UnsupportedOperationException("Download and action");
	}
}
