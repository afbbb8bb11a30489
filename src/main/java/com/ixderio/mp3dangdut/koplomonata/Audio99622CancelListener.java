/*
 * When the dialog it is attached to is cancelled, clears the activity's showingTrackInfo flag so
 * track info is no longer marked as shown.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.DialogInterface;

final class Audio99622CancelListener implements DialogInterface.OnCancelListener {
    final Audio99622 activity;

    Audio99622CancelListener(Audio99622 audio) {
        this.activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
