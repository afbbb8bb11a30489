/*
 * When the loading dialog is cancelled, it stops the running track info task, undoes the partly
 * built track info state and removes the loading dialog.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {

    /**
     * Holder activity.
     */
    private final Audio112689 activity;

    LoadCancelListener(final Audio112689 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (this.activity.trackInfoTask != null) {
            // cancel(true) also interrupts the task's worker thread if it is running. If there is
            // no task, nothing is reset or removed.
            this.activity.trackInfoTask.cancel(true);
            Audio112689.clearTrackInfoDialog(this.activity);
            Audio112689.resetTrackInfo(this.activity);
            this.activity.removeDialog(Audio112689.LOADING_TRACK_DIALOG_ID);
        }
    }
}
