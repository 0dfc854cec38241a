package app.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar-day comparisons in the default time zone.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    // True when both dates fall on the same calendar day, whatever their times.
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
