package com.lantara.android.shared.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {
    /**
     * Parses the server's ISO-8601 UTC time, such as 2026-12-16T09:30:00.000Z, to the second;
     * null when it is not one.
     */
    public static Date convertDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The time of day in the device's time format (12 or 24 hours) and time zone; empty for null.
     */
    public static String formatTime(Context context, Date date) {
        return (date == null) ? "" : DateFormat.getTimeFormat(context).format(date);
    }
}
