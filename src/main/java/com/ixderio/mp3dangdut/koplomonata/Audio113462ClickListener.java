/*
 * On any button click in its dialog, clears the activity's showingTrackInfo flag. The button
 * pressed and the dialog argument are ignored.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.DialogInterface;

final class Audio113462ClickListener implements DialogInterface.OnClickListener {
    final Audio113462 activity;

    Audio113462ClickListener(Audio113462 audio) {
        this.activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
