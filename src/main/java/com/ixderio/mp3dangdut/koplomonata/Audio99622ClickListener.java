/*
 * Dialog button listener bound to one Audio99622 instance; any press writes false into that
 * activity's showingTrackInfo field.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.DialogInterface;

final class Audio99622ClickListener implements DialogInterface.OnClickListener {
    /**
     * The flag is written on this exact instance, so the activity's own code sees it.
     */
    final Audio99622 activity;

    Audio99622ClickListener(Audio99622 audio) {
        this.activity = audio;
    }

    /**
     * Every button clears showingTrackInfo. which is ignored, so all buttons act alike.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
