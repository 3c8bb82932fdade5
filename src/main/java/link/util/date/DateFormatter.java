package link.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes the dates that lists show as text.
 */
public class DateFormatter {

	/**
	 * The date as "yyyy-MM-dd HH:mm:ss" in UTC: the clock time of a date taken that EXIF gave without a
	 * time zone, which is read as UTC.
	 */
	public static String format(long date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(date));
	}
}
