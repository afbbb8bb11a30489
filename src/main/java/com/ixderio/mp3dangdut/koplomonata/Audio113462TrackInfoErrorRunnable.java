/*
 * Reports a failed track info lookup. It removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast, using the activity as the context.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.widget.Toast;

final class Audio113462TrackInfoErrorRunnable implements Runnable {
    final Audio113462 activity;

    Audio113462TrackInfoErrorRunnable(Audio113462 audio) {
        this.activity = audio;
    }

    /**
     * Closes dialog 3 and shows a toast.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
