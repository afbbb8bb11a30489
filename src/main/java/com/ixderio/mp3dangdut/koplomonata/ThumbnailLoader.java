/*
 * Holds the shared state of a thumbnail loader: a synchronized queue of requests, a cache of
 * softly held drawables keyed by array index, a handler bound to the main looper, a weakly held
 * context and a softly held typed array. The queue and the cache can be reached from worker and
 * main threads at once, so both guard themselves. The array reference is volatile so that a newly
 * loaded array is seen by other threads. arrayRef stays null until loadArray runs.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads drawables from a typed array resource off the UI thread, caches them and delivers them
 * on the main thread through ThumbnailQueueWorker. Nothing creates one.
 */
final class ThumbnailLoader {

    /**
     * Drawables by array index, softly held: get() may return null after contains().
     */
    static final class DrawableCache {

        /**
         * SparseArray is not thread-safe, so every access goes through the synchronized methods
         * below.
         */
        private final SparseArray<SoftReference<Drawable>> drawables =
                new SparseArray<SoftReference<Drawable>>();

        final synchronized boolean contains(final int index) {
            return this.drawables.get(index) != null;
        }

        final synchronized Drawable get(final int index) {
            final SoftReference<Drawable> ref = this.drawables.get(index);
            return ref != null ? ref.get() : null;
        }

        /**
         * Replaces any earlier entry for the index; a null drawable still makes contains() return
         * true.
         */
        final synchronized void put(final int index, final Drawable drawable) {
            this.drawables.put(index, new SoftReference<Drawable>(drawable));
        }
    }

    /**
     * Pending requests, first in first out.
     */
    final List<ThumbnailRequest> requests =
            Collections.synchronizedList(new ArrayList<ThumbnailRequest>());

    /**
     * Loaded drawables.
     */
    final DrawableCache cache = new DrawableCache();

    /**
     * Main-thread handler the results are posted to.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Context the resources come from.
     */
    final WeakReference<Context> contextRef;

    /**
     * The typed array, reloaded by loadArray when collected.
     */
    volatile Reference<TypedArray> arrayRef;

    /**
     * Array resource id of the thumbnails.
     */
    private final int arrayId;

    ThumbnailLoader(final Context context, final int arrayId) {
        // Held weakly so the loader does not keep the context alive.
        this.contextRef = new WeakReference<Context>(context);
        this.arrayId = arrayId;
    }

    final void loadArray(final Resources resources) {
        this.arrayRef = new SoftReference<TypedArray>(resources.obtainTypedArray(this.arrayId));
    }
}
