/*
 * When its dialog is cancelled, for example with the back key, it clears the activity's
 * showingTrackInfo flag, the same effect as the OK listener.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

    /**
     * Holder activity.
     */
    private final Audio112689 activity;

    DialogCancelListener(final Audio112689 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface di) {
        this.activity.showingTrackInfo = false;
    }
}
