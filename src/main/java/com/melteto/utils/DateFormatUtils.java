/*
 * Date helpers: shared formatter constants for serializing and showing dates, a days-in-month
 * table with the Gregorian leap-year rule, truncation of a Date to the minute or to midnight, a
 * null-aware equality check, rounding up to the next quarter hour, and the current time as text.
 */
package com.melteto.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatUtils {


    public static final DateFormat DATE_SERIALIZER_WITH_TIME_ZONE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static final DateFormat DATE_SERIALIZER = new SimpleDateFormat("yyyy-MM-dd");
    public static final DateFormat DATE_DISPLAY_SERIALIZER = new SimpleDateFormat("dd-MM-yy");


    public static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    public static final DateFormat DATE_TIME_DISPLAY_FORMAT = new SimpleDateFormat("dd/MM/yyyy      hh:mm a");
    public static final DateFormat DATE_TIME_SIMPLE_DISPLAY_FORMAT = new SimpleDateFormat("dd/MM HH:mm");


    public DateFormatUtils() {
    }

    /**
     * Month is 1-based (February is 2). Leap years divide by 4 and either not by 100 or by 400:
     * 2000 gives 29, 1900 gives 28. Odd months below 8, month 8 and even months above 8 get 31;
     * the rest, and any value outside 1-12, get 30.
     */
    public static int getDayLimit(int month, int year) {
        switch (month) {
            case 2:
                if (year % 4 == 0) {
                    if (year % 100 != 0 || year % 400 == 0) {
                        return 29;
                    } else {
                        return 28;
                    }
                }
                return 28;
            case 8:
                return 31;
            default:
                if (month < 8 && month % 2 == 1)
                    return 31;
                else if (month > 8 && month % 2 == 0)
                    return 31;
                return 30;
        }
    }

    public static long getUptoMinutes(Date date) {
        if (date == null) return 0;
        // Works on a copy so the caller's Date is unchanged; seconds are zeroed here and the
        // divide-then-multiply by 1000 drops milliseconds, so 10:15:42.567 becomes 10:15:00.000.
        date = new Date(date.getTime());
        date.setSeconds(0);

        long millis = date.getTime() / 1000;
        millis = millis * 1000;
        return millis;
    }

    public static boolean compare(Date date1, Date date2) {
        // Two nulls count as equal, one null as unequal.
        if (date1 == null || date2 == null)
            return !(date1 != null || date2 != null);
        else
            return (date1.getTime() == date2.getTime());
    }


    public static Date round(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int minutes = cal.get(Calendar.MINUTE);

        // Minute 0 stays; other minutes move up to 15, 30 or 45, and 46 to 59 roll to the next
        // hour, e.g. 10:16 becomes 10:30 and 23:50 becomes 0:00 the next day. Seconds and
        // milliseconds are kept.
        if (minutes == 0) {
            cal.getTime();
        } else if (minutes <= 15) {
            cal.set(Calendar.MINUTE, 15);
        } else if (minutes <= 30) {
            cal.set(Calendar.MINUTE, 30);
        } else if (minutes <= 45) {
            cal.set(Calendar.MINUTE, 45);
        } else {
            cal.set(Calendar.MINUTE, 0);
            cal.add(Calendar.HOUR_OF_DAY, 1);

        }


        return cal.getTime();

    }

    public static String getCurrentTimeText() {
        Date d = new Date(System.currentTimeMillis());
        // HH is the 24-hour clock plus an AM/PM marker, so 2:05 pm prints '14:05 PM'.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm a");
        String formattedTime = sdf.format(d.getTime());
        return formattedTime;

    }

    /**
     * Returns seconds, not milliseconds, since the epoch for local midnight of the given day;
     * leftover milliseconds are cut by the integer division.
     */
    public static long getDateOnly(Date date) {
        Date dateOnly = new Date(date.getTime());
        dateOnly.setMinutes(0);
        dateOnly.setHours(0);
        dateOnly.setSeconds(0);
        long millis = dateOnly.getTime() / 1000;
        return millis;
    }

    public final static DateFormat DATE_TIME_CONFLICT_DISPLAY_FORMAT = new SimpleDateFormat("HH:mm dd/MM/yyyy");

}
