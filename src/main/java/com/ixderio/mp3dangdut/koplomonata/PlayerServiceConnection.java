/*
 * Connects the Audio112689 activity to its playback service. On connect it stores the service,
 * sets the connected flag and syncs the playlist. An empty service receives the activity's list;
 * otherwise the activity adopts the service's list when needsUpdateFrom says so. It then runs any
 * queued autoplay and notifies the cache. The activity's fields are the only state it uses.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {

    /**
     * Holder activity.
     */
    private final Audio112689 activity;

    PlayerServiceConnection(final Audio112689 activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onServiceConnected(final ComponentName componentName,
                                         final IBinder binder) {
        // Both casts assume the binder comes from this app's ServiceBinder and holds an
        // AudioService; anything else throws ClassCastException.
        this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.activity.serviceConnected = true;
        // Called only once audioService is set, since the seek bar update reads from the service.
        this.activity.updateSeekBar();
        // A service found paused shows the paused state as soon as the activity binds.
        if (this.activity.audioService.getState() == PlaybackState.Paused) {
            this.activity.doResumePlayer();
        }

        // With no activity playlist, the sync and autoplay are skipped and only notifyCacheChanged
        // runs.
        if (this.activity.playlist != null && this.activity.audioService != null) {
            final Playlist serviceList = this.activity.audioService
                    .getPlaylist();
            if (serviceList == null || serviceList.size() == 0) {
                // The service has no playlist yet, hand it the activity's one.
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refreshPlaylist();
                this.activity.audioService.setClientTag(
                        Audio112689.clientTag);
            } else {
                // The service's list object replaces the activity's, and the adapter is given that
                // same object, so both show what the service plays.
                if (this.activity.playlist.needsUpdateFrom(serviceList)) {
                    // Adopt the service's playlist.
                    this.activity.playlist = serviceList;
                    this.activity.audioService.refreshPlaylist();
                    this.activity.audioService.setClientTag(
                            Audio112689.clientTag);
                    final PlaylistAdapter adapter = (PlaylistAdapter)
                            this.activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            }

            // Autoplay is deferred until here, when the service is bound and holds a playlist.
            if (this.activity.pendingAutoplay) {
                this.activity.executeAutoPlay();
            }
        }
        // Runs on every connect, with or without a playlist.
        this.activity.notifyCacheChanged();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        // Only the flag is cleared; audioService still points at the old service.
        this.activity.serviceConnected = false;
    }
}
