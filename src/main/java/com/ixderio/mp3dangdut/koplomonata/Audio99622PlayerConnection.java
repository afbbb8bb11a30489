/*
 * Connects the activity to the playback service and reconciles their playlists. On connect it
 * stores the service, marks it connected, updates the seek bar and resumes a paused player. It
 * then either gives the activity's playlist to a service that has none, or adopts the service's
 * playlist when the activity's needs updating. Finally it runs any pending autoplay and notifies
 * cache changes.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio99622PlayerConnection implements ServiceConnection {
    final Audio99622 activity;

    Audio99622PlayerConnection(Audio99622 audio) {
        this.activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.activity.serviceConnected = true;
        this.activity.updateSeekBar();
        if (this.activity.audioService.getState() == PlaybackState.Paused) {
            this.activity.doResumePlayer();
        }
        // With no activity playlist, both playlist syncing and the pending autoplay are skipped,
        // but notifyCacheChanged still runs.
        if (!(this.activity.playlist == null || this.activity.audioService == null)) {
            Playlist sharedPlaylist = this.activity.audioService.getPlaylist();
            // A missing or empty service playlist, for example one with size 0, is replaced by the
            // activity's own playlist. In that case the adapter keeps its current list.
            if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refreshPlaylist();
                this.activity.audioService.setClientTag(Audio99622.clientTag);
            } else if (this.activity.playlist.needsUpdateFrom(sharedPlaylist)) {
                this.activity.playlist = sharedPlaylist;
                this.activity.audioService.refreshPlaylist();
                this.activity.audioService.setClientTag(Audio99622.clientTag);
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(sharedPlaylist);
                }
            }
            // Autoplay runs only after the playlists are reconciled, so it sees the playlist the
            // service now holds.
            if (this.activity.pendingAutoplay) {
                this.activity.executeAutoPlay();
            }
        }
        this.activity.notifyCacheChanged();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared, and audioService keeps its last reference.
        this.activity.serviceConnected = false;
    }
}
