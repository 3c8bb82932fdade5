package link.util.system;

public class CodecHelper {

	/** The installed codec, "" or null when none is installed; refresh checks again. */
	public static String getCodecStatus(boolean refresh) {
		throw new UnsupportedOperationException("Cloud and peers");
	}
}
