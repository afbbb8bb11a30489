/*
 * Builds a bare Dialog bound to the given activity, with no title, content or buttons set.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.Activity;
import android.app.Dialog;

/**
 * Makes dialog 0 (CONFIRM_RINGTONE_DIALOG_ID), which no code shows.
 */
final class DialogFactory {

    /**
     * Static helpers only; not instantiable.
     */
    private DialogFactory() {
    }

    static Dialog createDialog(final Activity activity) {
        // A plain dialog.
        return new Dialog(activity);
    }
}
