/*
 * Reacts to the playlist manager's broadcasts for the list screen. A loaded or expanded result
 * takes the manager's current playlist, gives it the repeat and shuffle modes stored in
 * preferences, hands it to the player service through syncServicePlaylist, and refreshes the list
 * and mode icons; a loaded result is also saved back. A not-loaded result starts an expansion from
 * the app's resources, whose completion arrives here as PLAYLIST_EXPANDED. Of the error statuses,
 * only a failed expansion gets a reaction: the refresh spinner is hidden.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113462$PlaylistManagerReceiver extends BroadcastReceiver {

  final Audio113462 activity;

  public Audio113462$PlaylistManagerReceiver(final Audio113462 myActivity) {
    super();
    activity = myActivity;
  }

  @Override
	public void onReceive(final Context context, final Intent intent) {

    final String action = intent.getAction();

    if ("com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action)) {
      // Decided before activity.playlist is replaced: false when no service is bound or the
      // service holds a playlist other than the old one, true otherwise, including when the
      // service has no playlist yet.
      boolean audioListIsPlaying = true;
    	if (activity.audioService == null || (activity.audioService.getPlaylist() != null
    	        && !activity.audioService.getPlaylist().isSameAs(activity.playlist))) {
        audioListIsPlaying = false;
      }

      // Modes come from the stored preferences, so the user's current choices override whatever
      // the loaded playlist carried.
      final RepeatMode repeatMode = activity.getRepeatMode();
      final PlayMode shuffleMode = activity.getPlaylistMode();

      final Playlist data = Audio113462_PlaylistManager.getCurrentPlaylist();
      // With no playlist from the manager, nothing on the screen changes.
      if (data != null) {
      activity.playlist = data;

      activity.playlist.setRepeat(repeatMode);
      activity.playlist.setMode(shuffleMode);

      activity.syncServicePlaylist(activity.playlist);
      activity.refreshList(activity.getListView());
      activity.updateShuffleIcon(activity.getPlaylistMode());

      activity.updateRepeatIcon(activity.getRepeatMode());

      activity.savePlaylist();

      // Playback restarts on the new playlist only when the service was on the old one.
      if (audioListIsPlaying) {
          activity.audioService
            .setPlaylist(activity.playlist);
          activity.audioService.play();
      }
      activity.updateSeekBar();

      // If the service sits paused on this playlist the ticker resumes, as a Paused state
      // broadcast would do.
      if (activity.audioService != null && activity.isPlayingPlaylist()
          && activity.audioService.getState() == PlaybackState.Paused) {
        activity.startProgressTicker();
      }
      }
   } else if ("com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
       .equals(action)) {
      activity.expandPlaylist();
    } else if ("com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
    	// Same steps as the loaded case, except that the playlist is not saved here and the seek
    	// bar is not updated.
    	boolean audioListIsPlaying = true;
    	if (activity.audioService == null || (activity.audioService.getPlaylist() != null
    	        && !activity.audioService.getPlaylist().isSameAs(activity.playlist))) {
        audioListIsPlaying = false;
      }

      final RepeatMode repeatMode = activity.getRepeatMode();
      final PlayMode shuffleMode = activity.getPlaylistMode();

      final Playlist data = Audio113462_PlaylistManager.getCurrentPlaylist();
      if (data != null) {
      activity.playlist = data;

      activity.playlist.setRepeat(repeatMode);
      activity.playlist.setMode(shuffleMode);

      activity.syncServicePlaylist(activity.playlist);
      activity.refreshList(activity.getListView());
      activity.updateShuffleIcon(activity.getPlaylistMode());

      activity.updateRepeatIcon(activity.getRepeatMode());

      if (audioListIsPlaying) {
          activity.audioService
            .setPlaylist(activity.playlist);
          activity.audioService.play();
      }
      }
      // The spinner shown by expandPlaylist is hidden even when the manager returned no playlist.
      activity.hideRefreshSpinner();
    } else if ("com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(action)) {
      // nothing to do once the playlist is saved
    } else if ("com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.broadcast.ERROR"
            .equals(action)) {
      final String status = intent
            .getStringExtra("com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.STATUS");
      if (status != null) {
       // The status must name a CacheError constant; valueOf throws otherwise.
       final CacheError loadStatus = CacheError.valueOf(status);
       // Only ERROR_EXPANDING needs a reaction; other statuses are ignored.
       switch (loadStatus) {
       case ERROR_EXPANDING:
          activity.hideRefreshSpinner();
          break;
       default:
          break;
        }
      }
    }
  }
}
