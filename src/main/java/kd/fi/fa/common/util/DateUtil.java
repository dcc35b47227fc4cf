/*
 * Date helpers: the short date format and comparisons by calendar day, the time of day ignored.
 */
package kd.fi.fa.common.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtil {

    public static SimpleDateFormat getShortDate() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Negative, 0 or positive as the day of date1 is before, the same as or after the day of date2.
     */
    public static int compareDate(Date date1, Date date2) {
        return toDay(date1).compareTo(toDay(date2));
    }

    public static boolean isSameDay(Date date1, Date date2) {
        return compareDate(date1, date2) == 0;
    }

    // getTime rather than toInstant, which java.sql.Date does not support.
    private static LocalDate toDay(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
