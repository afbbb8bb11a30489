package com.ixderio.mp3dangdut.koplomonata;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Drains the loader's request queue, turns each resource index into a drawable and posts the
 * result to the loader's handler.
 */
final class ThumbnailQueueWorker implements Runnable {

    /**
     * Parent loader.
     */
    final ThumbnailLoader loader;

    ThumbnailQueueWorker(final ThumbnailLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        // Holding this worker's monitor keeps two run() calls on the same worker from draining the
        // queue at once.
        synchronized (this) {
            // Process queued requests in order.
            while (this.loader.requests.size() > 0) {
                // Taking index 0 each time keeps first-in, first-out order. Null entries are
                // skipped.
                final ThumbnailRequest request = this.loader.requests.remove(0);

                if (request == null) {
                    continue;
                }

                // Do we have this already in cache?
                Drawable drawable = null;
                // A cache hit posts a fallback runnable that reads the cache again on the handler
                // thread, so nothing is decoded here.
                if (this.loader.cache.contains(request.index)) {

                    drawable = this.loader.cache.get(request.index);
                    if (drawable != null) {
                        // Deliver the cached drawable back to the caller.
                        this.loader.handler.post(new ThumbnailFallbackRunnable(this, request));
                        continue;
                    }
                }

                // Not cached: load the drawable from the typed array.

                final Context ctx = this.loader.contextRef != null ? this.loader.contextRef.get() :
                        null;
                // Context and array are both held by reference and either may read back as null.
                TypedArray typedArray = this.loader.arrayRef != null ? this.loader.arrayRef.get() :
                        null;

                // The typed array may have been collected, so reload it.
                if (typedArray == null && ctx != null) {
                    this.loader.loadArray(ctx.getResources());
                    typedArray = this.loader.arrayRef != null ? this.loader.arrayRef.get() : null;
                }

                if (ctx == null || typedArray == null || request == null) {
                    continue;
                }

                // Range check.
                if (request.index < 0 || request.index >= 16777215 ||
                        request.index >= typedArray.length()) {
                    continue;
                }
                // A missing resource ends the request quietly, and its callback is never called.
                try {
                    drawable = typedArray.getDrawable(request.index);
                } catch (final Resources.NotFoundException nnfe) {
                    continue;
                }

                if (drawable == null) {
                    continue;
                }

                // Ok, store the result, deliver back to parent to draw.
                this.loader.cache.put(request.index, drawable);
                // The drawable is cached before it is posted, so a later request for the same
                // index takes the cache path.
                this.loader.handler.post(new ThumbnailDeliverRunnable(this, request, drawable));
            }
        }
    }
}
