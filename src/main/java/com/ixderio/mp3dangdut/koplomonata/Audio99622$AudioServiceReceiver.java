/*
 * Turns player broadcasts into updates on the owning Audio99622. State changes drive the play and
 * pause buttons, the seek bar, the pause ticker and a list redraw. Position updates move the seek
 * bar and the time text, text updates set the title, and error messages replace it. It reads and
 * writes the activity's package-private fields directly, which works because registerReceiver
 * without a handler delivers onReceive on the main thread. Every update is skipped unless the
 * service is playing this activity's playlist.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Registered in onStart for five player broadcasts and unregistered in onStop. It updates this
 * activity's transport controls.
 */
public class Audio99622$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * The screen whose fields and views this receiver changes; set once by the constructor.
	 */
	final Audio99622 activity;

	public Audio99622$AudioServiceReceiver(final Audio99622 myActivity) {
	    super();
	    activity = myActivity;
	 }

	@Override
	    public void onReceive(final Context context, final Intent intent) {
	    // The action picks one branch below. An action outside the five registered ones falls
	    // through every branch and changes nothing.
	    String action = intent.getAction();

	    // Broadcasts are ignored while the service plays some other playlist, so these controls
	    // never follow a foreign list.
	    if (activity.isPlayingPlaylist()) {

	      // Only this branch redraws the list rows; the other actions touch the transport bar
	      // alone.
	      if ("com.ixderio.mp3dangdut.koplomonata.broadcast.STATE_CHANGED".equals(action)) {
	        // Playback has changed state
	        final String stateChange = intent
	            .getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.STATE");
              intent.getIntExtra("com.ixderio.mp3dangdut.koplomonata.extra.PLAYER_TYPE", 0);
              // The state string must name a PlaybackState constant; valueOf throws on null or
              // unknown names.
              switch (PlaybackState.valueOf(stateChange)) {
              // Pause shows and progress zeroes before the duration is known.
              case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getTrackName());
                    }
                    activity.updatePlayButtons(true);
                    activity.stopProgressTicker();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
              case Stopped:
                    // resetSeekBar looks the bar up again if needed and sets both its progress and
                    // the current-time text to zero.
                    activity.resetSeekBar();
                    activity.updatePlayButtons(false);
                    activity.stopProgressTicker();
                    // The title is blanked unless it already shows the "no track" placeholder.
                    if (activity.statusText != null
                            && !activity.statusText.equals(activity
                                    .getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
              case Playing:
                    // updateSeekBar reads the duration and position from the service, enables the
                    // bar and schedules the next progress update while audio is playing.
                    activity.updateSeekBar();
                    activity.updatePlayButtons(true);
                    activity.stopProgressTicker();
                    break;
              // Paused is the only state that starts the ticker; the others stop it.
              case Paused:
                    activity.updatePlayButtons(false);
                    activity.startProgressTicker();
                    break;
               // Any other PlaybackState constant leaves the controls as they are, although the
               // list still redraws below.
               default:
                    break;
               }
               // Rows redraw so the current-track marking follows the new state.
               final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
               if (adapter != null) {
                    adapter.notifyDataSetChanged();
               }
          } else if ("com.ixderio.mp3dangdut.koplomonata.broadcast.POSITION_CHANGED".equals(action)) {
                  // Position updates are dropped while the activity holds no seek bar reference,
                  // for example before updateSeekBar has first found the view.
                  if (activity.seekBar != null) {
                      final int seekPos = intent.getIntExtra(
                              "com.ixderio.mp3dangdut.koplomonata.extra.SEEK_POSITION", 0);
                      activity.seekBar.setProgress(seekPos);
                      activity.setCurrentTime(TimeFormatter.format(seekPos));
                  }
             }  else if ("com.ixderio.mp3dangdut.koplomonata.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
            String infoText = null;
            infoText = intent
                    .getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.NOW_PLAYING_TEXT");

            // Empty text becomes the placeholder. While stopped, any other text is blanked unless
            // the placeholder is already shown.
            if (infoText == null || infoText.length() == 0) {
                infoText = activity.getString(R.string.no_track);
            } else {
                if (activity.audioService != null) {
                    // The state is read from the bound service rather than from the broadcast, so
                    // a service that is already stopped blanks a new title.
                    final PlaybackState state = activity.audioService.getState();
                    if (state == PlaybackState.Stopped) {
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity
                                        .getString(R.string.no_track))) {
                            infoText = "";
                        }
                    }
                }
            }
            // setTrackTitle also stores the text in statusText, which the placeholder checks in
            // this receiver compare against.
            activity.setTrackTitle(infoText);
          } else if ("com.ixderio.mp3dangdut.koplomonata.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // nothing to update for a track change
          } else if ("com.ixderio.mp3dangdut.koplomonata.broadcast.ERROR".equals(action)) {
            final String errMessage = intent.getStringExtra(
                    "com.ixderio.mp3dangdut.koplomonata.extra.ERROR_MESSAGE");
            // The title changes only when a message is present.
            if (errMessage != null) {
              activity.setTrackTitle(errMessage);
            }
          }
        }
   }
}
