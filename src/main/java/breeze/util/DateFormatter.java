package breeze.util;

import java.util.Calendar;
import java.util.Locale;

/**
 * Fields of a time in milliseconds, in local time, as text for file names: a 4-digit year, the
 * other fields 2 digits with a leading zero, month counted from 1.
 */
public class DateFormatter {

	private static String field(long ms, int field, int add) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(ms);
		return String.format(Locale.US, field == Calendar.YEAR ? "%04d" : "%02d", calendar.get(field) + add);
	}

	public static String formatYear(long ms) {
		return field(ms, Calendar.YEAR, 0);
	}

	public static String formatMonth(long ms) {
		return field(ms, Calendar.MONTH, 1);
	}

	public static String formatDay(long ms) {
		return field(ms, Calendar.DAY_OF_MONTH, 0);
	}

	public static String formatHour(long ms) {
		return field(ms, Calendar.HOUR_OF_DAY, 0);
	}

	public static String formatMinute(long ms) {
		return field(ms, Calendar.MINUTE, 0);
	}
}
