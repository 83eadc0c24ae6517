package com.ixlatra.o2o.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommonUtils {

    private static final String UTC_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private CommonUtils() {
    }

    // Null for a missing key or a JSON null; any other value as text.
    public static String getJSONString(JSONObject object, String key) throws JSONException {
        if (object.isNull(key)) {
            return null;
        }
        return object.getString(key);
    }

    // The value is epoch milliseconds or an ISO-8601 UTC text such as "2015-06-01T08:30:00.000Z".
    public static Calendar getJSONUTCTime(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        Calendar time = Calendar.getInstance();
        if (value instanceof Number) {
            time.setTimeInMillis(((Number) value).longValue());
        } else {
            SimpleDateFormat format = new SimpleDateFormat(UTC_TIME_PATTERN, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                time.setTime(format.parse(value.toString()));
            } catch (ParseException e) {
                throw new JSONException(key + " is not a UTC time: " + value);
            }
        }
        return time;
    }

    // "male" and "female" become "男" and "女"; any other value is returned as is.
    public static String formatGender(String gender) {
        return "female".equals(gender) ? "女" : "male".equals(gender) ? "男" : gender;
    }

    // For example, 5,400,000 ms gives "01:30:00".
    public static String formatTimeIntervalOfHour(long millis) {
        long seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    // For example, 26 h gives "1天2小时", 90 min "1小时30分钟" and 5 min "5分钟".
    public static String formatTimeIntervalOfDay(long millis) {
        long minutes = Math.max(millis, 0) / 60000;
        long hours = minutes / 60;
        long days = hours / 24;
        if (days > 0) {
            return String.format(Locale.US, "%d天%d小时", days, hours % 24);
        } else if (hours > 0) {
            return String.format(Locale.US, "%d小时%d分钟", hours, minutes % 60);
        }
        return String.format(Locale.US, "%d分钟", minutes);
    }

    public static String URLEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Formats an epoch-millisecond instant in the device's time zone.
    public static String utcMillisecondFormat(long utcMillis, String pattern) {
        return dateFormat(new Date(utcMillis), pattern);
    }

    public static String dateFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
