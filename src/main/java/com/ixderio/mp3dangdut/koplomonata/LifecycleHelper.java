/*
 * Gives the activities one static hook per lifecycle callback, plus back-press and layout hooks;
 * every body is empty, so calling them in any order has no effect.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Hooks the screens call at each lifecycle step. No caller depends on an effect, so each does
 * nothing.
 */
final class LifecycleHelper {

    /**
     * Static hooks only; not instantiable.
     */
    private LifecycleHelper() {
    }

    /**
     * The activity argument is not read here or in the other hooks.
     */
    static void handleStart(final Activity activity) {
        // Does nothing.
    }

    static void handleStop(final Activity activity) {
        // Does nothing.
    }

    static void handleResume(final Activity activity) {
        // Does nothing.
    }

    static void handlePause(final Activity activity) {
        // Does nothing.
    }

    static void handleDestroy(final Activity activity) {
        // Does nothing.
    }

    static void handleBackPressed(final Activity activity) {
        // Does nothing: the screen goes back through super.onBackPressed().
    }

    static void handleRestart() {
        // Does nothing.
    }

    /**
     * The layout argument is not read or changed.
     */
    static void applyLayout(final Activity activity, final LinearLayout layout) {
        // Does nothing: the layout is used as inflated.
    }
}
