package com.ixderio.mp3dangdut.koplomonata;

import android.app.Activity;

/**
 * Per-screen display settings.
 */
final class ScreenHelper {

    private ScreenHelper() {
    }

    static void applyScreenSettings(final Activity activity) {
        // Nothing is implied: the screen keeps the system's settings.
    }
}
