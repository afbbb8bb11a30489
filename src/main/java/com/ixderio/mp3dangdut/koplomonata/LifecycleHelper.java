package com.ixderio.mp3dangdut.koplomonata;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Hooks the screens call at each lifecycle step. No caller depends on an effect, so each does
 * nothing.
 */
final class LifecycleHelper {

    private LifecycleHelper() {
    }

    static void handleStart(final Activity activity) {
        // Nothing is implied.
    }

    static void handleStop(final Activity activity) {
        // Nothing is implied.
    }

    static void handleResume(final Activity activity) {
        // Nothing is implied.
    }

    static void handlePause(final Activity activity) {
        // Nothing is implied.
    }

    static void handleDestroy(final Activity activity) {
        // Nothing is implied.
    }

    static void handleBackPressed(final Activity activity) {
        // Nothing is implied: the screen goes back through super.onBackPressed().
    }

    static void handleRestart() {
        // Nothing is implied.
    }

    static void applyLayout(final Activity activity, final LinearLayout layout) {
        // Nothing is implied: the layout is used as inflated.
    }
}
