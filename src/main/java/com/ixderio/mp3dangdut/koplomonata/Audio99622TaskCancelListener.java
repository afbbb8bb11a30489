/*
 * Cancel listener for a dialog that tears down the pending track-info work of one Audio99622
 * instance.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.DialogInterface;

final class Audio99622TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio99622 activity;

    Audio99622TaskCancelListener(Audio99622 audio) {
        this.activity = audio;
    }

    /**
     * Cancelling stops trackInfoTask with interruption and resets the track info. Nothing happens
     * when no task is set.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Without a task there is nothing to stop, so the helpers and removeDialog are skipped
        // too.
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            Audio99622.clearTrackInfoDialog(this.activity);
            Audio99622.resetTrackInfo(this.activity);
            // removeDialog drops the managed dialog, so the next showDialog for the same id builds
            // it anew instead of reusing the old instance.
            this.activity.removeDialog(3);
        }
    }
}
