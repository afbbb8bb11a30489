/*
 * Music playback service driven by start commands and by direct calls from bound screens.
 * onStartCommand maps each action to playIndex, a pause, stopPlayback, or a playlist move followed
 * by startCurrentItem. startCurrentItem builds a fresh MediaPlayer per track and prepares it
 * asynchronously; onPrepared, onCompletion, onError and onSeekComplete then carry playback on.
 * Every state change goes through setState, which writes it into the shared Playlist before
 * broadcasting, and callbacks from a replaced player are dropped by comparing against the current
 * one.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Started and bound service that plays the activity's own Playlist object with a MediaPlayer.
 * Commands arrive as intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT); the current index and state are
 * written back into the playlist, then reported as broadcasts to the screens' receivers.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	public static final String ACTION_START = "com.ixderio.mp3dangdut.koplomonata.audio.action.START";
	public static final String ACTION_PLAY = "com.ixderio.mp3dangdut.koplomonata.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.ixderio.mp3dangdut.koplomonata.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.ixderio.mp3dangdut.koplomonata.audio.action.STOP";
	public static final String ACTION_PREVIOUS = "com.ixderio.mp3dangdut.koplomonata.audio.action.PREVIOUS";
	public static final String ACTION_NEXT = "com.ixderio.mp3dangdut.koplomonata.audio.action.NEXT";
	public static final String BROADCAST_ACTION_STATE_CHANGED = "com.ixderio.mp3dangdut.koplomonata.broadcast.STATE_CHANGED";
	public static final String BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED = "com.ixderio.mp3dangdut.koplomonata.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_ACTION_POSITION_CHANGED = "com.ixderio.mp3dangdut.koplomonata.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_ACTION_TRACK_CHANGED = "com.ixderio.mp3dangdut.koplomonata.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ACTION_ERROR = "com.ixderio.mp3dangdut.koplomonata.broadcast.ERROR";
	public static final String EXTRA_TRACK_INDEX = "com.ixderio.mp3dangdut.koplomonata.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.ixderio.mp3dangdut.koplomonata.extra.PLAYER_TYPE";
	public static final String EXTRA_STATE = "com.ixderio.mp3dangdut.koplomonata.extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.ixderio.mp3dangdut.koplomonata.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = "com.ixderio.mp3dangdut.koplomonata.extra.SEEK_POSITION";
	/**
	 * The same key as the cache service's, so one receiver can read error text from both.
	 */
	public static final String EXTRA_ERROR_MESSAGE = AudioCacheService.EXTRA_ERROR_MESSAGE;

	/**
	 * The screen's own object, never a copy: the screen changes its index and modes directly.
	 */
	private Playlist playlist;
	/**
	 * Repeat mode kept only while there is no playlist; otherwise the playlist holds it.
	 */
	private RepeatMode repeat = RepeatMode.OFF;
	/**
	 * Class name of the screen that last handed over its playlist.
	 */
	String clientTag;
	/**
	 * Auto-resume flag. Clients clear it before each command; nothing in this service pauses by
	 * itself, so nothing sets it.
	 */
	boolean autoAdvance;
	/**
	 * Null whenever no track is loaded; a new instance is made for every track.
	 */
	private MediaPlayer player;
	/**
	 * The item loaded into the player. It can differ from the playlist's current item after a
	 * reload; null when stopped.
	 */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True from onPrepared until the player is released.
	 */
	private boolean prepared;
	/**
	 * True when the loaded source is a network URL rather than an asset.
	 */
	private boolean streaming;

	public PlaybackState getState() {
		return this.state;
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	/**
	 * Only swaps the reference: the loaded item keeps playing until the next command.
	 */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Re-syncs with the playlist just set; it starts nothing. The loaded item is looked up in it
	 * (by item, then by URI) and made current, and the service's state is written into it. A list
	 * that does not hold the loaded item is marked Stopped.
	 */
	public void play() {
		// Without a playlist there is nothing to sync.
		if (this.playlist == null) return;
		int index = -1;
		if (this.currentItem != null) {
			index = this.playlist.indexOf(this.currentItem);
			// When indexOf gives -1, a lookup by URI can still find the track, for example in a
			// list built again from the same source.
			if (index == -1) index = this.playlist.indexOfUri(this.currentItem.getUri());
		}
		if (index != -1) {
			this.playlist.setCurrentIndex(index);
			this.playlist.setState(this.state);
		} else {
			// The list then shows Stopped even while the loaded item keeps playing.
			this.playlist.setState(PlaybackState.Stopped);
		}
	}

	/**
	 * Called after a playlist hand-over in either direction; the same re-sync as play().
	 */
	public void refreshPlaylist() {
		play();
	}

	public void setClientTag(final String tag) {
		this.clientTag = tag;
	}

	public void setAutoAdvance(final boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public boolean hasTrack() {
		// True only between onPrepared and the next release, so a track still in Preparing counts
		// as no track.
		return this.prepared;
	}

	/**
	 * The loaded item's title, or its URI when it has none; the no_track text when nothing is
	 * loaded.
	 */
	public String getTrackName() {
		if (this.currentItem != null) {
			final String title = this.currentItem.getTitle();
			if (title != null && title.length() > 0) return title;
			final String uri = this.currentItem.getUri();
			if (uri != null && uri.length() > 0) return uri;
		}
		return getString(R.string.no_track);
	}

	public void setRepeat(final RepeatMode mode) {
		// While a playlist is present the mode lives in it and the local field is left alone; it
		// is read again only once the playlist is null.
		if (this.playlist != null) this.playlist.setRepeat(mode);
		else this.repeat = mode;
	}

	public RepeatMode getRepeat() {
		if (this.playlist != null) return this.playlist.getRepeat();
		return this.repeat;
	}

	public PlayMode getPlayMode() {
		if (this.playlist != null) return this.playlist.getMode();
		return PlayMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	/**
	 * In milliseconds, -1 when no track is prepared.
	 */
	public int getDuration() {
		// player is non-null whenever prepared is true, since prepared is set only in onPrepared
		// for the current player and releasePlayer clears both.
		if (this.prepared) return this.player.getDuration();
		return -1;
	}

	/**
	 * In milliseconds, -1 when no track is prepared.
	 */
	public int getPosition() {
		if (this.prepared) return this.player.getCurrentPosition();
		return -1;
	}

	public boolean isPlaying() {
		return this.state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return this.state == PlaybackState.Paused;
	}

	public boolean isStreaming() {
		return this.streaming;
	}

	/**
	 * POSITION_CHANGED is sent once the seek completes.
	 */
	public void seekTo(final int ms) {
		// Ignored before onPrepared, so a seek during Preparing is lost.
		if (this.prepared) this.player.seekTo(ms);
	}

	/**
	 * Autoplay setting "always"; no such setting is stored, so it is off.
	 */
	public boolean isActive() {
		return false;
	}

	/**
	 * Autoplay setting "on a new list"; no such setting is stored, so it is off.
	 */
	public boolean isPreparing() {
		return false;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// A new binder is made for each bind, wrapping this service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent gives a null action, which matches no branch.
		final String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			// A missing index gives -1, which playIndex turns into the current index.
			playIndex(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			// Only Playing can pause; PAUSE while Preparing, Paused or Stopped does nothing.
			if (this.state == PlaybackState.Playing) {
				this.player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
			// stopSelf ends the started part; a client still bound keeps the service alive until
			// it unbinds.
			stopSelf();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// The new current item loads only when previous reports true; on false the loaded item
			// goes on.
			if (this.playlist != null && this.playlist.previous()) startCurrentItem();
		} else if (ACTION_NEXT.equals(action)) {
			// MANUAL lets the playlist tell a user skip from a finished track, which onCompletion
			// reports as COMPLETED.
			if (this.playlist != null && this.playlist.advance(AdvanceReason.MANUAL)) startCurrentItem();
		}
		// START needs nothing beyond the service being created.
		return START_NOT_STICKY;
	}

	/**
	 * A negative index means the playlist's current index, or 0 when it has none. The loaded item
	 * is resumed when paused and left alone when already playing or preparing.
	 */
	private void playIndex(final int trackIndex) {
		if (this.playlist == null) return;
		int index = trackIndex;
		if (index < 0) index = this.playlist.getCurrentIndex();
		// Example: with no EXTRA_TRACK_INDEX (-1) and a playlist whose current index is also -1,
		// index 0 is used.
		if (index < 0) index = 0;
		final AudioItem item = this.playlist.getItem(index);
		// An index the playlist has no item for gives null, and nothing happens.
		if (item == null) return;
		// The same track is already loaded and not Stopped: the player is kept instead of
		// reloaded, so a play tap does not restart it.
		if (this.currentItem != null && this.state != PlaybackState.Stopped
				&& AudioItem.areSame(item, this.currentItem)) {
			this.playlist.setCurrentIndex(index);
			if (this.state == PlaybackState.Paused) {
				this.player.start();
				setState(PlaybackState.Playing);
			} else {
				// Re-sends the current state, Playing or Preparing, so screens redraw their rows
				// for the new index.
				setState(this.state);
			}
			return;
		}
		this.playlist.setCurrentIndex(index);
		startCurrentItem();
	}

	/**
	 * Loads the playlist's current item into a new player and prepares it asynchronously:
	 * assets through their file descriptor, anything else as a streamed URL.
	 */
	private void startCurrentItem() {
		// The old player goes first, so its late callbacks fail the mp != player checks.
		releasePlayer();
		final AudioItem item = this.playlist == null ? null : this.playlist.getCurrentItem();
		if (item == null) {
			// With no current item, stopPlayback clears currentItem and broadcasts Stopped and an
			// empty text.
			stopPlayback();
			return;
		}
		this.currentItem = item;
		// Every non-asset type, REMOTE and LIVE alike, plays by URL and counts as streaming.
		this.streaming = !item.isAsset();
		final Intent changed = newBroadcast(BROADCAST_ACTION_TRACK_CHANGED);
		// TRACK_CHANGED goes out before the source is set, so screens hear of the new index even
		// when opening it then fails.
		changed.putExtra(EXTRA_TRACK_INDEX, this.playlist.getCurrentIndex());
		sendBroadcast(changed);
		this.player = new MediaPlayer();
		// A partial wake lock keeps the CPU running during playback while the screen is off.
		this.player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		this.player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				final String folder = this.playlist.getFolder();
				String path = item.getUri();
				// Example: folder music and uri a.mp3 give music/a.mp3; a null or empty folder
				// leaves a.mp3 at the asset root.
				if (folder != null && folder.length() > 0) path = folder + "/" + path;
				final AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					// Offset and length select the track's bytes within the file the descriptor
					// refers to.
					this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor is closed whether or not setDataSource succeeds.
					afd.close();
				}
			} else {
				this.player.setDataSource(item.getUri());
			}
			// Receivers read getTrackName() on Preparing: currentItem already holds the new item.
			setState(PlaybackState.Preparing);
			broadcastNowPlayingText(getTrackName());
			// prepareAsync returns at once; onPrepared starts playback later.
			this.player.prepareAsync();
		} catch (final IOException | IllegalArgumentException e) {
			// The exception message, or its toString when the message is null, becomes the ERROR
			// text.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// A callback from a player already released and replaced is ignored.
		if (mp != this.player) return;
		this.prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The playlist decides by its repeat mode: the same index again, the next one, or the end.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (mp != this.player) return;
		// On true the playlist has moved, or stayed for a repeated track, and the current item
		// loads; on false playback stops.
		if (this.playlist != null && this.playlist.advance(AdvanceReason.COMPLETED)) startCurrentItem();
		else stopPlayback();
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		if (mp != this.player) return true;
		fail("Playback error " + what + " (" + extra + ")");
		return true;
	}

	@Override
	public void onSeekComplete(final MediaPlayer mp) {
		// Seeks finishing after a release are dropped.
		if (mp != this.player || !this.prepared) return;
		final Intent intent = newBroadcast(BROADCAST_ACTION_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// stopPlayback also broadcasts Stopped and an empty text; when already Stopped only the
		// player is released, without broadcasts.
		if (this.state != PlaybackState.Stopped) stopPlayback();
		else releasePlayer();
	}

	/**
	 * Stops first and reports the error last, so the message is what the screens show at the end
	 * (their Stopped and empty now-playing handling would otherwise blank it).
	 */
	private void fail(final String message) {
		stopPlayback();
		final Intent intent = newBroadcast(BROADCAST_ACTION_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	private void stopPlayback() {
		// Release first, then clear the item, so the Stopped broadcast and getTrackName (now
		// no_track) agree.
		releasePlayer();
		this.currentItem = null;
		this.streaming = false;
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText("");
	}

	private void releasePlayer() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		// prepared is cleared even with no player, keeping getDuration and getPosition at -1.
		this.prepared = false;
	}

	/**
	 * The state goes into the playlist first, because receivers redraw their rows from it.
	 */
	private void setState(final PlaybackState state) {
		this.state = state;
		if (this.playlist != null) this.playlist.setState(state);
		final Intent intent = newBroadcast(BROADCAST_ACTION_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		// The type goes as an ordinal, always STREAM whatever the item type, so receivers must
		// share PlayerType's constant order.
		intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
		sendBroadcast(intent);
	}

	private void broadcastNowPlayingText(final String text) {
		final Intent intent = newBroadcast(BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		sendBroadcast(intent);
	}

	/**
	 * Implicit, in the default category the receivers filter on, and kept inside this app.
	 */
	private Intent newBroadcast(final String action) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		return intent;
	}
}
