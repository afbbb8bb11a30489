/*
 * Delivers a thumbnail the worker found in the cache. When it runs on the handler thread, it looks
 * the drawable up again by request index and calls the callback only if an entry is still there.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.graphics.drawable.Drawable;

final class ThumbnailFallbackRunnable implements Runnable {

    /**
     * Parent worker.
     */
    private final ThumbnailQueueWorker worker;

    /**
     * Original request.
     */
    private final ThumbnailRequest request;

    ThumbnailFallbackRunnable(final ThumbnailQueueWorker worker, final ThumbnailRequest request) {
        this.worker = worker;
        this.request = request;
    }

    @Override
    public final void run() {
        if (this.request.callback != null) {
            // This lookup happens again at run time because the entry can be gone between the
            // worker's check and this run; in that case nothing is delivered.
            final Drawable drawable = this.worker.loader.cache.get(this.request.index);

            if (drawable != null) {
                this.request.callback.onThumbnailLoaded(drawable);
            }
        }
    }
}
