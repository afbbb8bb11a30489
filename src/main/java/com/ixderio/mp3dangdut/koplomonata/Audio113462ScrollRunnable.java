/*
 * Scrolls the given ScrollView to x 0 and the y offset in the activity's trackInfoScrollY, read at
 * run time rather than when constructed.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.widget.ScrollView;

final class Audio113462ScrollRunnable implements Runnable {
    final Audio113462 audio;
    final ScrollView view;

    Audio113462ScrollRunnable(Audio113462 audio, ScrollView scrollView) {
        this.audio = audio;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
