/*
 * Turns milliseconds into a clock string. Minutes never wrap into hours, and Locale.US keeps the
 * digits ASCII.
 */
package com.cyrevik.abuali_anasheeds;

import java.util.Locale;

/**
 * Formats a playback time for the player controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", whole minutes and seconds: 65000 gives "1:05", 3725000 gives "62:05".
     */
    public static String format(int millis) {
        // Integer division drops partial seconds, so 1999 gives "0:01".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
