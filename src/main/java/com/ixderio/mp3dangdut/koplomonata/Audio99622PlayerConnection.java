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
        // The binder must be a ServiceBinder wrapping an AudioService, or the cast throws
        // ClassCastException.
        this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.activity.serviceConnected = true;
        this.activity.updateSeekBar();
        Audio99622.refreshPlayerView();
        // If the service is already paused when connecting, the paused state is shown at once.
        if (this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
            Audio99622.showPausedState(this.activity);
        }
        if (!(this.activity.playlist == null || this.activity.audioService == null)) {
            Playlist sharedPlaylist = this.activity.audioService.getPlaylist();
            // If the service has no playlist, or an empty one, this activity's playlist is
            // installed. A non-empty playlist that differs wins over the local copy and is pushed
            // into the adapter.
            if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refreshQueue();
                this.activity.audioService.setPlayMode(Audio99622.getPlaybackMode());
            } else if (this.activity.playlist.differsFrom(sharedPlaylist)) {
                this.activity.playlist = sharedPlaylist;
                this.activity.audioService.refreshQueue();
                this.activity.audioService.setPlayMode(Audio99622.getPlaybackMode());
                Audio99622.getPlaybackMode();
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(sharedPlaylist);
                }
            }
            Audio99622.getPlaybackMode();
            // A pending autoplay restores saved state and starts playback only after the playlist
            // sync above.
            if (this.activity.pendingAutoplay) {
                Audio99622.restorePlaybackState(this.activity);
                Audio99622.startPlayback(this.activity);
            }
        }
        Audio99622.refreshPlaybackUi(this.activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared. audioService keeps its last reference.
        this.activity.serviceConnected = false;
    }
}
