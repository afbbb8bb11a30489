/*
 * Binds the activity to the cache service. On connect it stores the service, sets cacheBound and
 * asks the service to load Audio113462_cache.dat, a file name specific to this activity. On
 * disconnect it clears cacheBound before calling the activity's static disconnect hook.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio113462CacheConnection implements ServiceConnection {
    final Audio113462 activity;

    Audio113462CacheConnection(Audio113462 audio) {
        this.activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.activity.cacheBound = true;
        this.activity.audioCacheService.requestLoad("Audio113462_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.cacheBound = false;
        Audio113462.onCacheDisconnected(this.activity);
    }
}
