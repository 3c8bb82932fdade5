package link.util.system;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleSettings {
	private static Logger logger = LoggerFactory.getLogger(LocaleSettings.class);

	/** Makes the locale the default of this service. */
	public static void setLocale(Locale locale) {
		Locale.setDefault(locale);
		logger.info("locale set to " + locale);
	}
}
