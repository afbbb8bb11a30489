/*
 * Holds a single hook that screens call to apply display settings; it changes nothing.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.Activity;

/**
 * Per-screen display settings.
 */
final class ScreenHelper {

    private ScreenHelper() {
    }

    static void applyScreenSettings(final Activity activity) {
        // Does nothing: the screen keeps the system's settings.
    }
}
