package link.util.system;

import java.io.File;

import sconnect.system.OS;

/**
 * Whether the codec that plays and transcodes media here, ffmpeg, is installed: found on the PATH.
 */
public class CodecHelper {

	private static volatile String status;

	/** The path of the installed codec, "" when none is installed; refresh looks again. */
	public static String getCodecStatus(boolean refresh) {
		if (status == null || refresh) {
			String found = "";
			String exe = OS.getType() == OS.OSType.Windows ? "ffmpeg.exe" : "ffmpeg";
			for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
				if (found.isEmpty() && !dir.isEmpty() && new File(dir, exe).canExecute()) {
					found = new File(dir, exe).getPath();
				}
			}
			status = found;
		}
		return status;
	}
}
