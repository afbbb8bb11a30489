/*
 * Runnable that restores a ScrollView's vertical offset from Audio99622.trackInfoScrollY.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.widget.ScrollView;

final class Audio99622ScrollRunnable implements Runnable {
    final Audio99622 audio;
    final ScrollView view;

    Audio99622ScrollRunnable(Audio99622 audio, ScrollView scrollView) {
        this.audio = audio;
        this.view = scrollView;
    }

    /**
     * Scrolls vertically to the saved trackInfoScrollY and keeps x at 0.
     */
    @Override
    public final void run() {
        // The field is read when run() executes, not at construction, so a value saved after
        // posting is still used.
        this.view.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
