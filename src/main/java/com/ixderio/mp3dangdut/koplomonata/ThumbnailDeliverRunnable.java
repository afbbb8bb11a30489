/*
 * Gives a newly loaded thumbnail drawable to the request's callback. The queue worker posts it to
 * the loader's handler, so the callback runs on that handler's thread. A request without a
 * callback is dropped.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.graphics.drawable.Drawable;

final class ThumbnailDeliverRunnable implements Runnable {

    /**
     * Parent worker.
     */
    private final ThumbnailQueueWorker worker;

    /**
     * Original request.
     */
    private final ThumbnailRequest request;

    /**
     * Loaded drawable.
     */
    private final Drawable drawable;

    ThumbnailDeliverRunnable(final ThumbnailQueueWorker worker, final ThumbnailRequest request, final
    Drawable drawable) {
        this.worker = worker;
        this.request = request;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        if (this.request.callback != null) {
            this.request.callback.onThumbnailLoaded(this.drawable);
        }
    }
}
