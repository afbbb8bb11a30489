/*
 * Value pair of a typed array index and an optional receiver, both fixed at construction.
 */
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
    final int index;

    /**
     * Receiver; may be null.
     */
    final Callback callback;

    /**
     * The index is stored as given, with no range check.
     */
    ThumbnailRequest(final int index, final Callback callback) {
        this.index = index;
        this.callback = callback;
    }
}
