package com.lanravo.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Now in UTC with milliseconds, e.g. "2024-05-01T14:05:09.123Z".
     */
    public static String getPreciseUtcDatetimeAsString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The date in the device's chosen short date format.
     */
    public static String toCurrentSystemDateFormat(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date);
    }
}
