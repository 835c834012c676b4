/*
 * Formats the current time as "yyyy-MM-dd HH:mm:ss" through one shared static formatter.
 */
package com.q1.sdk.analytics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String formatNow() {
        return formatter.format(new Date());
    }
}
