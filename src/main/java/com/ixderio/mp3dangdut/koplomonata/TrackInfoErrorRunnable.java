/*
 * Closes the loading dialog and shows a long toast saying the track info could not be loaded. As a
 * Runnable it can be posted to run on the UI thread.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    /**
     * Master activity.
     */
    private final Audio112689 activity;

    TrackInfoErrorRunnable(final Audio112689 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio112689.LOADING_TRACK_DIALOG_ID);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
