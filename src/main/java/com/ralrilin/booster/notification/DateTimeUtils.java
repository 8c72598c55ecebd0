/*
 * Converts epoch milliseconds and Dates into display strings and finds day boundaries and day
 * offsets using the default Calendar and time zone. The days-ago methods move the current time
 * with addToDate and then snap to the start or end of that day, while daysSince and isToday
 * measure from the end of today.
 */
package com.ralrilin.booster.notification;

import com.ralrilin.booster.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /**
     * 12-hour time with an AM/PM marker in the default locale, for example 3:05 PM.
     */
    public static String formatTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", Locale.getDefault());
        return formatter.format(time);
    }

    public static String formatDaysAgo(int daysAgo) {
        String s = formatDate(getDateDaysAgo(daysAgo));
        return s;
    }

    public static String formatDate(Date date) {
        // A null date gives an empty string, and so does any exception thrown while formatting.
        String formatedDate = "";
        if (date == null) {
            return formatedDate;
        }
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        try {
            formatedDate = format.format(date);
        } catch (Exception e) {
            // Ignore
        }
        return formatedDate;
    }

    /**
     * Whole days from time to 23:59:59 today, truncated by integer division. A time earlier today
     * gives 0, and 10:00 yesterday gives 1 (about 38 hours).
     */
    public static long daysSince(long time) {
        Date currentDate = endOfDay(new Date());
        return (currentDate.getTime() - time) / (1000 * 60 * 60 * 24);
    }

    /**
     * True when time lies less than one full day before or after the end of today.
     */
    public static boolean isToday(long time) {
        return daysSince(time) == 0;
    }


    public static boolean isWithinMinutes(final int minutes, long time) {
        long currentTime = System.currentTimeMillis();

        if (currentTime <= time) {
            return false;
        }
        // Elapsed minutes as a fraction, compared strictly: 90 seconds ago is 1.5 minutes, so a
        // limit of 2 returns true.
        float currentMinutes = (currentTime - time) / (60 * 1000f);
        return currentMinutes < minutes;
    }

    public static long getMillisDaysAgo(int daysAgo) {
        Date endOfDay = endOfDay(addToDate(Calendar.DAY_OF_YEAR, -daysAgo, new Date()));

        return endOfDay.getTime();
    }

    public static Date getDateDaysAgo(int daysAgo) {
        Date startOfDay = startOfDay(addToDate(Calendar.DAY_OF_YEAR, -daysAgo, new Date()));
        return startOfDay;
    }

    /**
     * Calendar.add carries into larger fields, so going back one day from 1 January lands on 31
     * December of the previous year.
     */
    public static Date addToDate(int dateField, int valueToAdd, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(dateField, valueToAdd);
        Logger.debug("dateFieldOperation:" + calendar.getTime().getTime());
        return calendar.getTime();
    }

    /**
     * Only year, month and day are copied; the time becomes 00:00:00 while the millisecond field
     * keeps its value from the moment of the call, and endOfDay works the same way.
     */
    public static Date startOfDay(Date loggedDate) {
        Calendar cal = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        cal.setTime(loggedDate);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        startCal.set(year,
                month,
                day,
                0, 0, 0);
        return startCal.getTime();
    }

    public static Date endOfDay(Date loggedDate) {
        Calendar cal = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        cal.setTime(loggedDate);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        startCal.set(year,
                month,
                day,
                23, 59, 59);
        return startCal.getTime();
    }

}
