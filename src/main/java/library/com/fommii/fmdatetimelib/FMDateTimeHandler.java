/*
 * Static helpers that convert between Unix seconds, calendar fields and formatted strings, all in
 * the device's default time zone. getToday chains the formatter and the field builder to find
 * local midnight.
 */
package library.com.fommii.fmdatetimelib;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FMDateTimeHandler {

    public static long getNowUnix() {

        long curUnix = (new Date().getTime()) / 1000;

        return curUnix;
    }

    /**
     * Formats the current time as yyyyMMdd, parses the year, month and day back out, and rebuilds
     * that date at 00:00:00.
     */
    public static long getToday() {
        long curUnix = getNowUnix();

        String targetDate = convertUnixToDataFormat(curUnix, "yyyyMMdd");
        int year = Integer.parseInt(targetDate.substring(0, 4));
        int month = Integer.parseInt(targetDate.substring(4, 6));
        int date = Integer.parseInt(targetDate.substring(6, 8));

        long todayUnix = convertDateTimeToUnixTime(year, month, date, 0, 0, 0);

        return todayUnix;
    }

    public static long convertDateTimeToUnixTime(int year, int month, int day, int hour, int minute, int second) {

        Calendar calendar = Calendar.getInstance();

        // month is 1-based here while Calendar's is 0-based, so 1 becomes January. The
        // milliseconds left over from getInstance() are dropped by the division below.
        calendar.set(year, month - 1, day, hour, minute, second);

        long time = calendar.getTime().getTime() / 1000;

        return time;
    }

    public static String convertUnixToDataFormat(long unixtime, String format) {
        Date date = new Date(unixtime*1000L);

        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.TAIWAN);

        String time = dateFormat.format(date);

        return time;
    }

    public static long convertFormatDateTime2UnixTime(String dateTime, String format) {

        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.TAIWAN);

        try{
            Date date = sdf.parse(dateTime);

            return date.getTime() / 1000;
        } catch (Exception e) {
            Log.e("Morgan", "parse string date error = " + e.toString());

        }

        // A failed parse also yields 0, which is the same value as the epoch itself.
        return 0L;
    }
}
