package sconnect.system;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The operating system that this service runs on.
 */
public class OS {

	public enum OSType {
		Windows, MAC_OS_X, Linux, Other
	}

	public static OSType getType() {
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.startsWith("windows")) {
			return OSType.Windows;
		}
		if (name.startsWith("mac")) {
			return OSType.MAC_OS_X;
		}
		if (name.contains("linux")) {
			return OSType.Linux;
		}
		return OSType.Other;
	}

	/** The major and minor version of the OS as a number (on Windows the NT version, e.g. 6.1). */
	public static double getOSVersion() {
		Matcher m = Pattern.compile("^\\d+(\\.\\d+)?").matcher(System.getProperty("os.version", ""));
		return m.find() ? Double.parseDouble(m.group()) : 0;
	}
}
