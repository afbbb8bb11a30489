/*
 * Scrolls a view back to the activity's saved trackInfoScrollY, always at x 0. The field is read
 * when the runnable runs, not when it is built, so a later save is used.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {

    /**
     * Holder activity.
     */
    private final Audio112689 activity;

    /**
     * Scroll view to restore.
     */
    private final ScrollView scrollView;

    ScrollToPositionRunnable(final Audio112689 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
