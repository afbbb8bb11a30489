/*
 * Each run flips the Audio112689 current-time view once between visible and invisible, so repeated
 * runs make it blink.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.view.View;

final class BlinkRunnable implements Runnable {

    /**
     * Holder activity.
     */
    private final Audio112689 activity;

    BlinkRunnable(final Audio112689 activity) {
        this.activity = activity;
    }

    /**
     * Toggles the visibility of the blinking view.
     */
    @Override
    public final void run() {
        if (this.activity.timeCurrent != null) {
            // The flag holds the state this run applies: true shows the view, false hides it. It
            // is then inverted for the next run.
            if (this.activity.blinkVisible) {
                this.activity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
