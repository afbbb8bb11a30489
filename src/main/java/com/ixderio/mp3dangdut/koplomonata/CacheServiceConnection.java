/*
 * Connects Audio112689 to its cache service. On connect it stores the service, sets cacheBound and
 * asks the service to load "Audio112689_cache.dat". On disconnect it clears the flag and lets the
 * activity react through onCacheDisconnected.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

    /**
     * Holder activity.
     */
    private final Audio112689 activity;

    CacheServiceConnection(final Audio112689 activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onServiceConnected(final ComponentName componentName,
                                         final IBinder binder) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.activity.cacheBound = true;
        // The load is requested only after cacheService is set, since the request goes through
        // that field.
        this.activity.cacheService.requestLoad("Audio112689_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.activity.cacheBound = false;
        // The flag is cleared first, so onCacheDisconnected already sees cacheBound as false.
        Audio112689.onCacheDisconnected(this.activity);
    }
}
