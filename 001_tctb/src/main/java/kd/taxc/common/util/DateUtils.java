/*
 * Formats and parses dates with SimpleDateFormat, and derives day and month bounds and month
 * arithmetic through Calendar in the default time zone. Each call builds its own formatter and
 * Calendar, so calls share no state.
 */
package kd.taxc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // An unparsable text becomes an unchecked exception whose message is that text, so
            // callers need not catch ParseException.
            throw new IllegalArgumentException(text, e);
        }
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /** 00:00:00 of the day */
    public static Date getDayFirst(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 23:59:59 of the day */
    public static Date getLastDateOfDay(Date date) {
        // Starting from midnight clears the milliseconds, so the result is 23:59:59.000 rather
        // than the last millisecond of the day.
        Calendar c = calendar(getDayFirst(date));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = calendar(getDayFirst(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar c = calendar(getDayFirst(date));
        // getActualMaximum follows the month and leap years: any day of a leap-year February gives
        // day 29, at midnight.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = calendar(date);
        // Calendar clamps the day when the target month is shorter: adding one month to January 31
        // gives the last day of February.
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** 1-12 */
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /** Months from b to a: a later a gives a positive count. */
    public static int getMonthDiff(Date a, Date b) {
        Calendar ca = calendar(a);
        Calendar cb = calendar(b);
        // Only year and month count, so the last day of one month and the first day of the next
        // differ by 1, and a later b gives a negative number.
        return ca.get(Calendar.YEAR) * 12 + ca.get(Calendar.MONTH) - (cb.get(Calendar.YEAR) * 12 + cb.get(Calendar.MONTH));
    }
}
