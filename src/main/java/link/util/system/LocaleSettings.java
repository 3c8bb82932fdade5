package link.util.system;

import java.util.Locale;

public class LocaleSettings {

	public static void setLocale(Locale locale) {
		throw new UnsupportedOperationException("Device state");
	}
}
