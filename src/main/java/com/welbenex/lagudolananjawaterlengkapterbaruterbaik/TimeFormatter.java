package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss". */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
