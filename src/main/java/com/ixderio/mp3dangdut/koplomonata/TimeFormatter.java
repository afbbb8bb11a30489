/*
 * Turns milliseconds into whole minutes and zero-padded seconds.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Formats playback times.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param ms Time in milliseconds.
     * @return "m:ss", "0:00" for zero or less.
     */
    static String format(final int ms) {
        // Partial seconds are dropped: 65999 ms gives 65 s, so "1:05"; -5 gives "0:00".
        final int seconds = ms > 0 ? ms / 1000 : 0;
        final int rest = seconds % 60;
        return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
    }
}
