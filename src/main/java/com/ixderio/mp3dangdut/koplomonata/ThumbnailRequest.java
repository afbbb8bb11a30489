package com.ixderio.mp3dangdut.koplomonata;

import android.graphics.drawable.Drawable;

/**
 * One queued thumbnail: an index into the loader's typed array and who gets the drawable.
 */
final class ThumbnailRequest {

    /**
     * Receives a loaded thumbnail on the loader's handler thread.
     */
    interface Callback {
        void onThumbnailLoaded(Drawable drawable);
    }

    /**
     * Index into the loader's typed array.
     */
    final int resId;

    /**
     * Receiver; may be null.
     */
    final Callback callback;

    ThumbnailRequest(final int resId, final Callback callback) {
        this.resId = resId;
        this.callback = callback;
    }
}
