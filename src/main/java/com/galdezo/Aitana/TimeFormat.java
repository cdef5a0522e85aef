/*
 * Splits a millisecond count into whole hours, minutes and seconds, and pads a part to two digits
 * only when a higher part is shown before it.
 */
package com.galdezo.Aitana;

/**
 * Formats a play time in milliseconds as m:ss ("0:05", "12:34"), or h:mm:ss from one hour on
 * ("1:02:03"). Parts of a second are dropped; a negative time (none known) shows as 0:00.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        int totalSeconds = millis < 0 ? 0 : millis / 1000;
        int hours = totalSeconds / 3600;
        // For example, 3605000 ms is 3605 s: hours 1, minutes 3605 / 60 % 60 = 0, seconds 5, which
        // gives 1:00:05.
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(':');
            if (minutes < 10) {
                text.append('0');
            }
        }
        text.append(minutes).append(':');
        if (seconds < 10) {
            text.append('0');
        }
        return text.append(seconds).toString();
    }
}
