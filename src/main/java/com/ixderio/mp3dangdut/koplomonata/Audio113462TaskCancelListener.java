/*
 * When its dialog is cancelled, cancels the running track info task with interruption allowed,
 * clears the track info dialog and data, and removes dialog 3. Nothing happens if trackInfoTask is
 * null.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.DialogInterface;

final class Audio113462TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio113462 activity;

    Audio113462TaskCancelListener(Audio113462 audio) {
        this.activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            Audio113462.clearTrackInfoDialog(this.activity);
            Audio113462.resetTrackInfo(this.activity);
            this.activity.removeDialog(3);
        }
    }
}
