package link.util.date;

public class DateFormatter {

	public static String format(long date) {
		throw new UnsupportedOperationException("Photos, videos and documents");
	}
}
