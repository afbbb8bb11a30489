/*
 * Clears the activity's showingTrackInfo flag on a click. whichButton is ignored, so any button
 * reported to this listener has the same effect.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {

    /**
     * Holder activity.
     */
    private final Audio112689 activity;

    DialogOkListener(final Audio112689 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog,
                              final int whichButton) {
        this.activity.showingTrackInfo = false;
    }
}
