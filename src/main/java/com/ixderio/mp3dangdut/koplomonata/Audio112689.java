/*
 * Shows a track list that comes either from resource arrays or from a playlist file loaded and
 * expanded by Audio112689_PlaylistManager, and drives playback through a bound AudioService.
 * onCreate picks one of three startup paths, and PlaylistManagerReceiver later installs each
 * loaded or expanded playlist, hands it to the service and redraws the list. onStart binds the
 * player and cache services and registers three receivers; onStop saves the playlist, unbinds both
 * services and unregisters the receivers, so the two calls must stay paired. Shuffle and repeat
 * modes are stored in shared preferences and copied into both the local playlist and the service's
 * playlist. A track info request sets trackInfoItem and shows the loading dialog; onPrepareDialog
 * then starts a background task whose result comes back on handler.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio112689 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * The same file name goes with every load, save and expand request, so all three act on one
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio112689_playlist.json";
	/**
	 * Used as the id of every playlist built here, and through Playlist.folderOf as the asset
	 * folder when no playlist is loaded yet.
	 */
	private static final String PLAYLIST_ID = "Audio112689/playlist_540117_574534_112689";

	/**
	 * Preferences file that holds only the shuffle and repeat mode names. The list position goes
	 * to getPreferences(MODE_PRIVATE), which is a separate file.
	 */
	private final static String PREFS_NAME = "com.ixderio.mp3dangdut.koplomonata.AudioActivity";
	private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Instance-state key for lastHtml; onCreate reads it back through the same literal, so the two
	 * must stay equal.
	 */
	private final static String LAST_HTML = "LastBad7Html";

	/**
	 * Ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog fills in the
	 * track info dialog or starts the fetch behind the loading dialog.
	 */
	static final int CONFIRM_RINGTONE_DIALOG_ID = 0;
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int LOADING_TRACK_DIALOG_ID = 3;

	private static boolean sDefault = true;
	/**
	 * Resolves the "list" theme that onCreate applies to the action bar.
	 */
	private static ListThemeProvider listTheme = new ListThemeProvider();

	/**
	 * This screen's name, handed to the player service as the owner of the playlist it plays.
	 */
	static String clientTag = Audio112689.class.getName();

	// Widgets
	private ImageButton playButton;
	/**
	 * Widget fields start null and are found on first use by the helpers that touch them. onStop
	 * drops trackTitleView and seekBar so they are looked up again after the activity comes back.
	 */
	private ImageButton pauseButton;
	private ImageView albumArt;
	/**
	 * Package-visible because AudioServiceReceiver and the progress runnables also write the time
	 * text and seek bar.
	 */
	TextView timeCurrent;
	private TextView timeTotal;
	private View trackInfoView;
	private TextView trackTitleView;
	SeekBar seekBar;

	// Dialog data
	boolean showingTrackInfo;
	/**
	 * Texts for the track info dialog. setTrackInfo or resetTrackInfo sets them, onPrepareDialog
	 * reads them, and onSaveInstanceState keeps them across recreation. trackInfoScrollY is the
	 * saved scroll offset of the dialog's scroll view.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	String trackInfoGenre;
	int trackInfoScrollY;

	/**
	 * The playlist shown in the list. It may stay null until the manager broadcasts one, so every
	 * use checks it first.
	 */
	Playlist playlist;

	/**
	 * Null until the player connection sets it; onDestroy clears it. Every use here checks it
	 * first.
	 */
	AudioService audioService;
	/**
	 * -1 means not yet resolved. onCreate fills it from ActivityHelper only in that case.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;

	// Threads and receivers
	TrackInfoTask trackInfoTask;
	/**
	 * Non-null only while the cache service is bound. onStop unbinds and then calls
	 * onCacheDisconnected, which clears it.
	 */
	AudioCacheService cacheService;
	PendingTask cacheDownloadTask;
	/**
	 * At most one cache pass runs at a time: notifyCacheChanged cancels the old one before
	 * starting another, and onStop cancels it.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, then
	 * unregistered and cleared in onStop. This keeps registrations and unregistrations paired.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * A single Toast is reused, so a new message replaces the text of the one already on screen.
	 */
	private Toast toast = null;

	/**
	 * True when the resource arrays support expansion. It is kept across recreation and decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the configuration instance is retained, cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Records a request for the refresh spinner made before the refresh menu item existed.
	 * onCreateOptionsMenu shows the spinner once the item is found.
	 */
	private boolean progressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * Cleared in onCreate and consumed by refreshList once the service and playlist are both
	 * present.
	 */
	boolean pendingAutoplay;
	boolean serviceFlag;
	/**
	 * serviceConnected marks a live player binding. bindRequested stops onStart from binding a
	 * second time while a bind is still pending. onStop clears both after unbinding.
	 */
	boolean serviceConnected = false;
	boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * Added to every list position (click and context menu) to get the playlist index.
	 */
	private int listOffset;
	/**
	 * List view state from the saved instance. onResume applies it once and then drops it.
	 */
	private Parcelable listState;

	/**
	 * Each flag controls both whether its context menu entry is added and whether choosing that
	 * entry does anything.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action entirely.
	 */
	private boolean shareMenuEnabled = true;

	boolean blinkVisible = false;

	/**
	 * isNewHtml compares a live item's URI against this value. A match skips the network fetch and
	 * posts empty metadata instead.
	 */
	volatile String lastHtml;

	/**
	 * Created along with the activity. Background results are posted through it back to the thread
	 * that owns the views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the "listening to" text for an item: the title followed by the artist, album and year
	 * present, then the URI if the item asks for it. With no title it uses the URI alone. A null
	 * item gives the format string with an empty argument.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String now_playing_text = "";
		if (item != null)
		{
			String title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				// Append artist, album and year to title
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				String info = title;

				String artist = item.getArtist();
				hasArtist = (artist != null && artist.length() > 0);
				String album = item.getAlbum();
				hasAlbum = (album != null && album.length() > 0);
				String year = item.getYear();
				hasYear = (year != null && year.length() > 0);

				// Only the parts present are joined by ", " inside one pair of parentheses. Title
				// "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With only a
				// year it gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					info += " (";
					if (hasArtist)
					{
						info += artist;
						if (hasAlbum)
							info += ", " + album;
						if (hasYear)
							info += ", " + year;
					}
					else if (hasAlbum)
					{
						info += album;
						if (hasYear)
							info += ", " + year;
					}
					else if (hasYear)
					{
						info += year;
					}
					info += ')';
				}

				// Append the URI if the item asks for it
				if (item.isShowUri())
				{
					// info still starts with the non-empty title here, so a space always separates
					// it from the URI.
					if (info.length() > 0)
						info += ' ';
					info += item.getUri();
				}

				now_playing_text = info;
			}
			else
			{
				// No title; use URI instead
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
				{
					now_playing_text = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, now_playing_text);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, item is
	 * not a live stream, and, for the ringtone type only, the device has phone service. Passing
	 * all of them hands the item, folder and type to SetRingtoneService. ringtoneTypeName throws
	 * for any type other than ringtone, notification or alarm.
	 */
	private void setRingtone(int which, int ringtone_or_notification)
	{
		// Is storage properly mounted?
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// No; report error
			String text = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtone_or_notification));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}

		// Get selected item
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			AudioItem item = null;

			// Check index
			if (playlist.isValidIndex(which))
				item = playlist.getItem(which);

			if (item != null)
			{
				// Don't set ringtone if track is live stream
				if (item.getType().isLive())
				{
					String text = getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(ringtone_or_notification));
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
				else if (!hasPhoneService() && ringtone_or_notification == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
					intent.putExtra("com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.RINGTONE_TYPE",
							ringtone_or_notification);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The same connection object is passed to bindService in onStart and playTrack and to
	 * unbindService in onStop. Unbinding must receive the very instance that was bound.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);

	/**
	 * Asks the manager service to load the playlist file. max_age is in milliseconds. The answer
	 * comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand from
	 * resources instead.
	 */
	private void loadPlaylist(long max_age)
	{
		Intent intent;
		intent = new Intent(
				"com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.action.LOAD",
				null,
				this,
				Audio112689_PlaylistManager.class);
		intent.putExtra("com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
		startService(intent);
	}

	/**
	 * The first call creates the adapter; later calls only hand it the current playlist, which may
	 * be null. The scroll position saved by saveListPosition is then restored. Any pending
	 * autoplay is handled last.
	 */
	private void refreshList(ListView list)
	{
		if (list != null)
		{
			PlaylistAdapter adapter;
			if (getListAdapter() == null)
			{
				adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio112689);
				setListAdapter(adapter);
			}
			else
			{
				adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null)
			{
				// saveListPosition writes these two keys. With nothing saved yet, the list starts
				// at item 0 with no offset.
				int index = state.getInt("listIndex", 0);
				int top = state.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			if (pendingAutoplay && playlist != null && audioService != null)
			{
				boolean same_list = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isActive() || audioService.isPreparing() && !same_list)
				{
					playTrack(0);
				}

				// A pending autoplay is consumed once, whether or not a track was started.
				pendingAutoplay = false;
			}
		}
	}

	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/**
	 * With real metadata, the title gains the stream's song title and a block of status, listener,
	 * peak, max and bitrate lines; a non-zero status counts as online. Artist, album and year are
	 * always blanked, and the description always comes from the item.
	 */
	void setTrackInfo(AudioItem item, TrackMetadata trackData)
	{
		// TrackMetadata.empty() is compared by reference and treated the same as having no data. Only
		// the title and description are then filled in.
		if (trackData != null && trackData != TrackMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			// The item title and the song title are separated by a blank line. For example,
			// "Radio" and "Song X" become "Radio", an empty line, then "Song X".
			if (trackData.getSongTitle().length() > 0)
				trackTitle = item.getTitle() + newline + newline + trackData.getSongTitle();
			else
				trackTitle = item.getTitle();

			trackShoutcast = new StringBuilder()
					.append(trackData.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							trackData.getCurrentListeners(),
							trackData.getUniqueListeners()))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							trackData.getPeakListeners()))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							trackData.getMaxListeners()))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							trackData.getBitrate()))
					.toString();
		}
		else
		{
			trackTitle = item.getTitle();
			trackShoutcast = "";
		}

		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.getDescription();
	}

	/**
	 * Clears the task and item first, so onSaveInstanceState stops saving the request and a new
	 * one can start. The result then goes to TrackLoadRunnable on handler's thread.
	 */
	void postTrackInfo(AudioItem item, TrackMetadata trackData)
	{
		// No longer getting track info
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
			handler.post(new TrackLoadRunnable(this, item, trackData));
	}

	/**
	 * Null is never new, and neither is a URI equal to lastHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastHtml));
	}

	/**
	 * Any mode other than SHUFFLE shows the "off" icon.
	 */
	private void updateShuffleIndicator(PlayMode mode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * The local playlist is shuffled immediately. The service playlist is shuffled as well unless
	 * it shares its order with the local one, so the two can stay in the same order. The mode name
	 * is stored last so getPlayMode returns it afterwards.
	 */
	private void setShuffleMode(PlayMode mode, String msg)
	{
		// Set shuffle mode of local playlist
		if (playlist != null)
		{
			playlist.setMode(mode);
			if (mode == PlayMode.SHUFFLE)
				playlist.shuffle();
		}

		// Set shuffle mode of audio service playlist
		Playlist audioServicePlaylist = null;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();

		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.setMode(mode);

			// Shuffle the service playlist unless it shares its order with the local one
			if (mode == PlayMode.SHUFFLE)
			{
				boolean need_shuffle = true;
				if (playlist != null)
					need_shuffle = !audioServicePlaylist.sharesOrderWith(playlist);

				if (need_shuffle)
					audioServicePlaylist.shuffle();
			}
		}

		// Make sure that indicators are updated
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				// Stored as the enum name and read back with PlayMode.valueOf. Renaming an enum
				// constant would make a stored value throw.
				ed.putString(PLAYLIST_MODE, mode.name());
				ed.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Each RepeatMode has its own icon; anything unmatched falls back to the "off" icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			switch (mode)
			{
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * The service gets the mode even when no local playlist exists. The stored name is later read
	 * back with RepeatMode.valueOf.
	 */
	private void setRepeatMode(RepeatMode mode, String msg)
	{
		// Set mode in audio service
		if (audioService != null)
			audioService.setRepeat(mode);

		// Set mode in local playlist
		if (playlist != null)
			playlist.setRepeat(mode);

		// Make sure that indicators are updated
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(REPEAT_MODE, mode.name());
				ed.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Pause shows only when is_playing is
	 * true and the service is playing this playlist. The index variable just carries that
	 * decision.
	 */
	private void updatePlayPause(boolean is_playing)
	{
		int index = -1;

		if (is_playing && isPlayingThisPlaylist())
			index = 0;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (index != -1)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (index != -1)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only while the cache service is bound and a file exists at the cache path it reports
	 * for the URI.
	 */
	boolean isCached(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * Moves the playlist cursor, then reads the item back from the adapter at the same index. The
	 * service gets the playlist before the play action with TRACK_INDEX is started. If the player
	 * is not yet connected, it binds here and sets bindRequested so onStart skips its own bind and
	 * onStop unbinds.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);

			audioService.play();
			audioService.setAutoAdvance(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.TRACK_INDEX", index);

			startService(intent);
			// Clearing the cached title view makes updateSeekBar read the new track name from the
			// service.
			trackTitleView = null;

			if (!serviceConnected)
			{
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Installs newPlaylist in the service. If the service holds a different playlist object, it
	 * continues only when that playlist is the same list as the new one; otherwise it returns
	 * without changing the service. The service's current track and playback state carry over.
	 * When the service has no playlist, the new one is installed without copying any state.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.verifyState();
				if (!audioServicePlaylist.isIdentical(playlist))
				{
					if (!audioServicePlaylist.isSameAs(newPlaylist))
						return;

					// Carry the current track over to the new playlist
					int index = audioServicePlaylist.getCurrentIndex();
					// The service's index is kept only when it still points at the service's
					// current item. Otherwise that item is searched for in the new playlist by
					// identity, then by URI, and -1 means it was not found.
					if (index == -1
							|| !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.getUri());
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.setState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.play();
		}
	}

	/**
	 * Null or empty messages are ignored. The text is set on the shared toast before it is shown.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value. The default label comes first, but the switch still matches the three named
	 * cases.
	 */
	private String ringtoneTypeName(int ringtone_or_notification)
	{
		String name;
		switch (ringtone_or_notification)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtone_or_notification);

			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
		}

		return name;
	}

	/**
	 * setTotalTime and setCurrentTime both find their view on first use and do nothing while the
	 * view is absent from the layout.
	 */
	private void setTotalTime(String time)
	{
		if (timeTotal == null)
			timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(time);
	}

	final void setCurrentTime(String now)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setText(now);
		}
	}

	/**
	 * Builds an empty playlist with this screen's id, modes and owner, and hands it to the manager
	 * through setCurrentPlaylist before starting the expand service with the resource array ids.
	 * The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it. If the build fails,
	 * the list is redrawn with the current playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio112689_PlaylistManager.class);

		Playlist pl = new PlaylistBuilder(this)
				.setId(PLAYLIST_ID)
				.setSource(ExpandMode.AUTOMATIC)
				.setMode(getPlayMode())
				.setRepeat(getRepeatMode())
				.setOwner(getClass().getName())
				.build();

		if (pl != null)
		{
			Audio112689_PlaylistManager.setCurrentPlaylist(pl);
			intent.putExtra("com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio112689_track_files);
			intent.putExtra("com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio112689_track_titles);
			intent.putExtra("com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio112689_track_descriptions);
			intent.putExtra("com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio112689_track_types);

			intent.putExtra("com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * statusText is saved in instance state, and the Stopped handling compares against it, so it
	 * changes even when the view is not found.
	 */
	final void setTrackTitle(String title)
	{
		// Save status message for later
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * The stored preference comes first, with OFF as the default name. Next come the local
	 * playlist, then the service, then OFF.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
			mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.getRepeat();
			else if (audioService != null)
				mode = audioService.getRepeat();
			else
				mode = RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
	 */
	final PlayMode getPlayMode()
	{
		PlayMode mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
			mode = PlayMode.valueOf(prefs.getString(PLAYLIST_MODE, PlayMode.SEQUENTIAL.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.getMode();
			else if (audioService != null)
				mode = audioService.getPlayMode();
			else
				mode = PlayMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saves the first visible position and the pixel offset of its top edge. If item 5 is first
	 * and scrolled 30 pixels off the top, it saves 5 and -30, which refreshList passes to
	 * setSelectionFromTop. The playlist's state and current track are stored as well.
	 */
	private void saveListPosition()
	{
		int position;

		position = getListView().getFirstVisiblePosition();

		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();

		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null)
		{
			SharedPreferences.Editor editor = state.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist is the same list as the one shown.
	 */
	final boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Acts only once the time view has been looked up, and leaves the current time visible after
	 * the ticker stops.
	 */
	private void stopProgressTicker()
	{
		if (progressTicker != null && timeCurrent != null)
		{
			progressTicker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The text comes from the first source available. First is the service's track name, unless it
	 * equals the "no track" string, plus the URI if the item asks for it. Next is the local
	 * playlist's current item. Last is "listening to" with the theme name.
	 */
	private Intent buildShareIntent()
	{
		String now_playing_text = "";
		String title;

		AudioItem item;
		if (audioService != null && audioService.hasTrack())
		{
			title = audioService.getTrackName();

			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				now_playing_text = getString(R.string.listening_to, title);
			}

			item = audioService.getCurrentItem();
			if (item != null)
			{
				if (item.isShowUri())
				{
					if (now_playing_text.length() > 0)
						now_playing_text += ' ';
					now_playing_text += item.getUri();
				}
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			item = playlist.getCurrentItem();
			now_playing_text = getNowPlayingText(item);
		}

		if (now_playing_text.length() == 0)
		{
			// No title; generate title from theme name
			title = ActivityHelper.getThemeName(this, themeId);
			now_playing_text = getString(R.string.listening_to, title);
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, now_playing_text);
		return intent;
	}

	/**
	 * If the refresh menu item does not exist yet, this only sets progressActive so
	 * onCreateOptionsMenu can show the spinner later.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		}
		else
		{
			// No refresh item instantiated yet; set flag so we can show progress as soon as it is instantiated
			progressActive = true;
		}
	}

	/**
	 * Sets the bar and the time text back to zero without touching the total time.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Clears the deferred flag as well, so a spinner that was asked for too early is not shown
	 * later.
	 */
	final void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}

		progressActive = false;
	}

	/**
	 * Looks the bar up again on every call. The bar is disabled unless the service plays this
	 * playlist. When a track is loaded, this sets the maximum, position, current time and total
	 * time, and schedules progressUpdater one second later while playing. A fresh seek listener
	 * and the play or pause button state are applied each time.
	 */
	final void updateSeekBar()
	{
		int duration;
		int position;

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
		{
			return;
		}

		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
		}
		else
		{
			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				duration = audioService.getDuration();
				seekBar.setMax(duration);

				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getTrackName());
				}

				position = audioService.getPosition();
				// A position of -1 is shown as 0 with "0:00".
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				duration = audioService.getDuration();
				if (duration != -1)
				{
					setTotalTime(TimeFormatter.format(duration));
				}
				else
				{
					setTotalTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekProgressListener(this));
			updatePlayPause(audioService.isPlaying());
		}
	}

	/**
	 * The ticker drives BlinkRunnable; it starts on pause and stops on preparing, playing or
	 * stopped.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable(this));

	Runnable progressUpdater = new ProgressUpdater(this);

	/**
	 * The manager reads the playlist from its static holder, so setCurrentPlaylist must run before
	 * startService.
	 */
	final void savePlaylist()
	{
		Intent intent;
		intent = new Intent(
				"com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.action.SAVE",
				null,
				this,
				Audio112689_PlaylistManager.class);
		intent.putExtra("com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio112689_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startProgressTicker()
	{
		if (progressTicker != null)
			progressTicker.start();
	}

	/**
	 * Reads both modes through the getters, so the stored preferences decide what the indicators
	 * show.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getPlayMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleHelper.handleBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and asks it to play the playlist's current index, or
	 * 0 with no playlist. Prev and next go to the service only when it plays this playlist.
	 * Otherwise they move only the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			Intent intent;

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Set playlist and start playing now
					audioService.setPlaylist(playlist);
					audioService.play();

					intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int index;
					if (playlist == null)
						index = 0;
					else
						index = playlist.getCurrentIndex();
					intent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.TRACK_INDEX", index);
					intent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.PLAYER_TYPE", 0);

					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						// The view adapter shows the current item, so we must update the view
						BaseAdapter adapter;
						adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);

						// The view adapter shows the current item, so we must update the view
						BaseAdapter adapter;
						adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				PlayMode mode = getPlayMode();

				if (mode == PlayMode.SEQUENTIAL)
					setShuffleMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, showing a toast at each
				// step.
				RepeatMode mode = getRepeatMode();

				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id holds the list position set in onCreateContextMenu, and listOffset is added to
	 * get the playlist index. The group id picks the action. Every group handled here returns
	 * true, even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		if (item.getItemId() != -1)
		{
			boolean ok;
			int which = listOffset + item.getItemId();

			int id = item.getGroupId();
			switch (id)
			{
				default:
					ok = super.onContextItemSelected(item);
					break;

				case 1: // set ringtone
					if (ringtoneEnabled)
						setRingtone(which, RingtoneManager.TYPE_RINGTONE);
					ok = true;
					break;

				case 2: // set notification sound
					if (notificationEnabled)
						setRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
					ok = true;
					break;

				case 3: // set alarm sound
					if (alarmEnabled)
						setRingtone(which, RingtoneManager.TYPE_ALARM);
					ok = true;
					break;

				case 4: // share
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item_ = playlist.getItem(which);
							if (item_ != null)
							{
								// Get "listening to" text with the URI if requested
								String now_playing_text = getNowPlayingText(item_);
								if (now_playing_text.length() == 0)
								{
									// No title; generate title from theme name
									String title = ActivityHelper.getThemeName(this, themeId);
									now_playing_text = getString(R.string.listening_to, title);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, now_playing_text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
							startActivity(intent);
					}
					ok = true;
					break;

				// showDialog leads to onPrepareDialog, which starts the fetch for trackInfoItem.
				case 6: // Track info
				{
					if (playlist != null)
					{
						AudioItem item_ = playlist.getItem(which);
						if (item_ != null)
						{
							item_.getType().isLive();

							// Get track info in a background thread
							trackInfoItem = item_;
							showDialog(LOADING_TRACK_DIALOG_ID);
						}
					}
					ok = true;
					break;
				}

				// Live or non-cacheable items are skipped without a message. With no bound cache
				// service, a DOWNLOAD intent carrying the URI and an AUTOPLAY flag starts the
				// service instead. Group 12 below does the same with autoplay off.
				case 11: // Download & play
				{
					AudioItem item_ = null;

					if (playlist != null)
						item_ = playlist.getItem(which);
					if (item_ != null
							&& item_.isCacheable()
							&& !item_.getType().isLive())
					{
						if (cacheService != null)
							cacheService.startDownload(item_.getUri(), false, true);
						else
						{
							// Start cache service to download & play the item
							Intent intent = new Intent(
									"com.ixderio.mp3dangdut.koplomonata.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI", item_.getUri());
							intent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
					ok = true;
					break;
				}

				case 12: // Download only
				{
					AudioItem item_ = null;

					if (playlist != null)
						item_ = playlist.getItem(which);
					if (item_ != null
							&& item_.isCacheable()
							&& !item_.getType().isLive())
					{
						if (cacheService != null)
							cacheService.startDownload(item_.getUri(), false, false);
						else
						{
							// Start cache service to download the item
							Intent intent = new Intent(
									"com.ixderio.mp3dangdut.koplomonata.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI", item_.getUri());
							intent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					ok = true;
					break;
				}

				case 13: // Cancel the download of the item
				{
					if (playlist != null
							&& cacheService != null)
					{
						AudioItem item_ = playlist.getItem(which);
						if (item_ != null)
						{
							cacheService.cancelDownload(item_.getUri());
						}
					}
					ok = true;
					break;
				}

				case 14: // play track
				{
					playTrack(which);
					ok = true;
					break;
				}

				case 15: // play track
				{
					playTrack(which);
					ok = true;
					break;
				}

				// Acts only when the service plays this playlist and is playing at this index. The
				// service is made to play this playlist with auto-advance off before the pause
				// action is sent. Group 17 does the same with the stop action.
				case 16: // pause playback
				{
					ok = false;
					if (audioService != null
							&& playlist != null)
					{
						ok = playlist.isSameAs(audioService.getPlaylist());

						if (ok)
						{
							ok = playlist.isPlayingAt(which);
							if (ok)
							{
								audioService.play();
								audioService.setAutoAdvance(false);

								Intent intent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
								startService(intent);
							}
						}
					}
					ok = true;
					break;
				}

				case 17: // stop playback
				{
					ok = false;

					if (audioService != null
							&& playlist != null)
					{
						ok = playlist.isSameAs(audioService.getPlaylist());

						if (ok)
						{
							ok = playlist.isPlayingAt(which);
							if (ok)
							{
								audioService.play();
								audioService.setAutoAdvance(false);

								Intent intent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
								startService(intent);
							}
						}
					}
					ok = true;
					break;
				}

				// If this track is playing, it seeks to 0; in every case with a bound cache, the
				// track's cached value is set to 0. The list is redrawn only when one of those
				// happened.
				case 18: // rewind to the beginning
				{
					if (audioService != null
							&& playlist != null)
					{
						boolean changed;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingAt(which))
						{
							audioService.play();
							audioService.setAutoAdvance(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setItemInt(playlist.getTrackUri(which), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemInt(playlist.getTrackUri(which), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}

						if (changed)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					ok = true;
					break;
				}

				// Uses the bound cache service when available, otherwise starts the service with a
				// DELETE intent for the URI.
				case 19: // Delete audio file from cache
				{
					if (playlist != null)
					{
						AudioItem item_ = playlist.getItem(which);
						if (item_ != null)
						{
							if (cacheService != null)
								cacheService.deleteItem(item_.getUri());
							else
							{
								// Service not bound - start cache service to delete the item
								Intent intent = new Intent(
										"com.ixderio.mp3dangdut.koplomonata.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI", item_.getUri());
								startService(intent);
							}
						}
					}
					ok = true;
					break;
				}
			}

			return ok;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the controls, wires the buttons, applies the theme and registers the list for context
	 * menus. Saved state is restored before the startup path runs, because showingTrackInfo and
	 * the saved request change the max age passed to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id it declares itself.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView textView = (TextView) view.findViewById(R.id.track_title);
				if (textView != null)
				{
					try
					{
						// parseColor throws IllegalArgumentException on a malformed color string;
						// the default color is kept in that case.
						textView.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException ignore)
					{
						// Ignore
					}
				}
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		View view;

		view = findViewById(R.id.indicator_shuffle_box);
		if (view != null)
			view.setOnClickListener(this);
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null)
			view.setOnClickListener(this);

		if (themeId == -1)
			themeId = ActivityHelper.getThemeId(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActivityHelper.applyActionBarTheme(actionBar, false, listTheme.resolveTheme(this, "list"));
			ActivityHelper.applyTheme(this, actionBar, themeId);
		}

		ListView list = getListView();
		registerForContextMenu(list);

		// Set frosting
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7f333333);

		// True when a track info request was in flight when the previous instance was saved.
		boolean showingSavedInstance = false;
		if (savedInstanceState != null)
		{
			// Have relevant settings been saved?
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Same key as LAST_HTML.
			lastHtml = savedInstanceState.getString("LastBad7Html");

			// Get item we are retrieving track info about
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showingSavedInstance = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Set status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Get progress status, refresh action enabled
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoplay = false;
		// There are three startup paths. If the manager is idle and the resources
		// support expansion, the saved playlist file is loaded asynchronously. If it is idle
		// and expansion is not supported, a playlist is built directly from resources. If
		// it is still loading or expanding, its broadcast brings the playlist; the expandable flag is
		// recomputed on a fresh start, and otherwise the saved value is kept.
		if (!Audio112689_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.hasResources(
					this,
					R.array.Audio112689_track_types,
					R.array.Audio112689_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				long max_age = Audio112689_PlaylistManager.DEFAULT_MAX_AGE;

				// While track info is being shown or resumed, a max age of 0 is passed instead.
				if (showingTrackInfo || showingSavedInstance)
					max_age = 0;
				loadPlaylist(max_age);
			}
			else
			{
				playlist = new PlaylistBuilder(this)
						.setId(PLAYLIST_ID)
						.setResources(
						this,
						R.array.Audio112689_track_files,
						R.array.Audio112689_track_titles,
						R.array.Audio112689_track_descriptions,
						R.array.Audio112689_track_types)
						.setSource(ExpandMode.AUTOMATIC)
						.setMode(getPlayMode())
						.setRepeat(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				refreshList(list);
				updateIndicators();
			}

		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.hasResources(
						this,
						R.array.Audio112689_track_types,
						R.array.Audio112689_track_files);

				refreshNeeded = playlistExpandable;
			}
			// The manager is still busy, so this shows whatever playlist it currently holds,
			// possibly null, until its broadcast arrives.
			playlist = Audio112689_PlaylistManager.getCurrentPlaylist();
			refreshList(list);

			if (Audio112689_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply per-layout specific settings
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.applyLayout(this, layout);
		ScreenHelper.applyScreenSettings(this);

		// The display's rotation is recorded in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}

	/**
	 * Entries use info.position as their item id, and onContextItemSelected adds listOffset again
	 * to find the track. Track info is offered only for a non-null item, and the ringtone entry
	 * only on a device with phone service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		int pos;

		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		pos = info.position + listOffset;

		Playlist playlist;
		playlist = this.playlist;

		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);

			if (item != null)
			{
				// Display track title in context menu
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dialogs shown through showDialog are created once and then reused, so only fixed content is
	 * set here; per-show content comes from onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			default:
				dialog = super.onCreateDialog(id);
				break;

			case CONFIRM_RINGTONE_DIALOG_ID:
			{
				dialog = DialogFactory.createDialog(this);
				break;
			}

			case TRACK_INFO_DIALOG_ID:
			{
				LayoutInflater inflater;
				inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogOkListener(this))
						.setOnCancelListener(new DialogCancelListener(this));
				dialog = builder.create();
				break;
			}

			case LOADING_TRACK_DIALOG_ID:
			{
				ProgressDialog progress;
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// LoadCancelListener handles the user backing out of the loading dialog.
				progress.setOnCancelListener(new LoadCancelListener(this));
				dialog = progress;
				break;
			}
		}

		return dialog;
	}

	/**
	 * The share provider receives an intent built now from the current track. The default menu is
	 * added after the list menu, and this screen's own entry is removed from it. The refresh item
	 * is kept only when refreshNeeded, and a deferred spinner is shown as soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item;

		// Set up menu item for sharing the current list
		if (shareMenuEnabled)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
				if (actionProvider != null)
				{
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		menu.removeItem(R.id.menu_audio112689);

		if (refreshNeeded)
		{
			item = menu.findItem(R.id.refresh);
			refreshItem = item;

			if (progressActive)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running track info task and clears the service reference and the album art
	 * drawables.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.handleDestroy(this);
		super.onDestroy();

		if (trackInfoTask != null)
		{
			// No need to dismiss the dialog, we're being destroyed.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		if (albumArt != null)
		{
			// Set images to empty
			albumArt.setImageDrawable(null);
			albumArt.setBackgroundDrawable(null);
			albumArt = null;
		}
	}

	/**
	 * Plays the track at the playlist index for the tapped row.
	 */
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id)
	{
		int index = listOffset + position;
		if (index >= 0)
		{
			playTrack(index);
		}
		super.onListItemClick(listView, v, position, id);
	}

	/**
	 * The shuffle cases leave ok false, so the item still goes on to
	 * ActivityHelper.handleOptionsItem and super. The repeat cases take effect only when a
	 * playlist exists. Any item not handled here is offered to ActivityHelper and then to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ok = false;

		switch (item.getItemId())
		{
			case R.id.stop: // Stop playback
			{
				Intent intent;
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				ok = true;
				break;
			}

			case R.id.refresh:
				// The list position is saved first so refreshList can restore it after the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				ok = true;
				break;

			case R.id.share:
			{
				startActivity(buildShareIntent());
				ok = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(PlayMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(PlayMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					ok = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					ok = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					ok = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				ok = true;
				break;
			}

		}

		return ok || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position on every pause so refreshList can restore it.
	 */
	@Override
	protected void onPause()
	{
		LifecycleHelper.handlePause(this);

		super.onPause();

		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * For the track info dialog, each section's heading, rule and text are shown only when that
	 * text is non-empty; the title falls back to a "no title" string. For the loading dialog, it
	 * starts the fetch that matches the item's type. Every path reports back through handler or a
	 * task callback.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackTitle != null && trackTitle.length() > 0)
						textView.setText(trackTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View lineView;
				View headingView;

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					// Show artist
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide artist
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					// Show album
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide album
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					// Show year
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide year
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					// Show Shoutcast
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide shoutcast
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					// Show description
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll to previous position
						ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scroller != null)
							scroller.post(new ScrollToPositionRunnable(this, scroller));
					}
				}
				else
				{
					// Hide description
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == LOADING_TRACK_DIALOG_ID)
		{
			// Get info about track
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.getType().isLive())
				{
					// A live stream is fetched over the network only when its URI differs from
					// lastHtml; otherwise empty metadata is posted straight away.
					if (isNewHtml(item.getUri()))
					{
						// Get track info in background thread
						trackInfoItem = item;
						NetworkTrackInfoTask task;
						task = new NetworkTrackInfoTask(new TrackPlaybackListener(this, item));
						trackInfoTask = task;
						task.execute(item.getUri());
					}
					else
					{
						// We already have track info
						postTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					MetadataCallback cb;
					cb = new MetadataCallback(this, item);

					// Asset items are read from a file descriptor inside the app's assets; other
					// items are read from their URI by StreamTrackInfoTask.
					if (item.isAsset())
					{
						MetadataTask task;
						task = new MetadataTask(cb);
						trackInfoTask = task;

						try
						{
							String filename = item.getUri();

							// Prepend asset folder
							String folder;
							// With folder "music" and URI "a.mp3", the asset opened is
							// "music/a.mp3". A null or empty folder leaves the name unchanged.
							folder = playlist != null ? playlist.getFolder() : Playlist.folderOf(PLAYLIST_ID);
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;

							task.execute(getAssets().openFd(filename));
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
								handler.post(new TrackInfoFallbackRunnable(this, item));
						}
					}
					else
					{
						StreamTrackInfoTask task;
						task = new StreamTrackInfoTask(cb);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else
			{
				if (handler != null)
					handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes; a repeat mode
	 * with no entry falls back to the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu;
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				int id;
				id = (getPlayMode() == PlayMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu;
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				int id = R.id.repeat_mode_off;

				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}

				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only for expandable playlists. A status of EXPANDED runs the expansion again, SAVED reloads
	 * the file, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			LifecycleHelper.handleRestart();

			CacheError error = Audio112689_PlaylistManager.readStatus(this);
			if (error == CacheError.EXPANDED)
			{
				expandPlaylist();
			}
			else if (error == CacheError.SAVED)
			{
				loadPlaylist(Audio112689_PlaylistManager.DEFAULT_MAX_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Applied to the list view in onResume, after the adapter may have been set.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.handleResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list view state, the in-flight track info item and all dialog texts. The
	 * description's scroll offset is saved only while the dialog is showing. The refresh flags and
	 * statusText let onCreate rebuild the same screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		// Save the track we are retrieving info about, if any
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

		savedInstanceState.putString(LAST_HTML, lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller;
			scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	/**
	 * The last text set as the track title.
	 */
	String statusText;

	/**
	 * Binds the player only when it is neither connected nor already requested. The cache service
	 * is bound on every start and unbound on every stop. The receivers are registered next, and
	 * the seek bar is refreshed last from whatever service state is known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.handleStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActivityHelper.refreshActionBarTheme(actionBar, themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceConnected && !this.bindRequested)
		{
			this.bindRequested = true;

			// The START action with player type 0, the same extra the play button sends.
			Intent intent = new Intent("com.ixderio.mp3dangdut.koplomonata.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound for the same span as the player; onStop unbinds it.
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);

		// Set up receiver for broadcasts from the audio service
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixderio.mp3dangdut.koplomonata.broadcast.STATE_CHANGED");
			filter.addAction("com.ixderio.mp3dangdut.koplomonata.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixderio.mp3dangdut.koplomonata.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixderio.mp3dangdut.koplomonata.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixderio.mp3dangdut.koplomonata.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null)
			{
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver(this);
			if (this.ringtoneReceiver != null)
			{
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null)
			{
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, so a save from here never runs
		// alongside another save or expansion.
		if (this.playlistExpandable && this.playlist != null
				&& !Audio112689_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}

		if (this.cacheRefreshTask != null)
		{
			this.cacheRefreshTask.cancel(true);
			this.cacheRefreshTask = null;
		}

		// Unbind once a bind has been asked for, connected or not. The flags are cleared so the
		// next onStart binds again.
		if (this.serviceConnected || this.bindRequested)
		{
			this.unbindService(this.playerConnection);
			this.serviceConnected = false;
			this.bindRequested = false;
		}

		// onServiceDisconnected does not run on unbind, so its work is done here.
		this.unbindService(this.cacheConnection);
		this.cacheBound = false;
		onCacheDisconnected(this);

		if (this.audioServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cleared so the next start looks both views up again.
		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshProgress();

		LifecycleHelper.handleStop(this);
	}

	/**
	 * Non-null while a track info request is pending. It is saved as "GettingTrackInfo" and
	 * restored in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Shows the paused state of a service found paused on binding, as the Paused broadcast does.
	 */
	final void doResumePlayer()
	{
		updatePlayPause(false);
		startProgressTicker();
	}

	/**
	 * Runs the pending autoplay once the service is bound; refreshList consumes the flag.
	 */
	final void executeAutoPlay()
	{
		refreshList(getListView());
	}

	/**
	 * Restarts the cache pass over the playlist; a pass still running is cancelled first.
	 */
	final void notifyCacheChanged()
	{
		if (cacheRefreshTask != null)
			cacheRefreshTask.cancel(true);
		cacheRefreshTask = new CacheRefreshTask();
		cacheRefreshTask.activity = this;
		// The task's activity field is set before execute, so the pass has its activity from the
		// start.
		cacheRefreshTask.execute();
	}

	/**
	 * Blanks every track info field.
	 */
	static void resetTrackInfo(Audio112689 activity)
	{
		activity.trackTitle = "";
		activity.trackAlbum = "";
		activity.trackArtist = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = "";
		activity.trackInfoGenre = "";
	}

	/**
	 * Ends the track info request: the task and its item are dropped.
	 */
	static void clearTrackInfoDialog(Audio112689 activity)
	{
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	/**
	 * Nothing to do: onPrepareDialog fills dialog 2 from the fields when showDialog(2) follows.
	 */
	static void updateTrackInfoText(Audio112689 activity)
	{
	}

	/**
	 * The cache service is usable only while bound.
	 */
	static void onCacheDisconnected(Audio112689 activity)
	{
		activity.cacheService = null;
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Audio112689 activity;

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist, so updates about
	 * another screen's playlist never reach these controls. STATE_CHANGED carries a PlaybackState
	 * name, and the list is redrawn after every state change.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		final Audio112689 activity;

		public AudioServiceReceiver(Audio112689 activity)
		{
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String s;
			String action = intent.getAction();

			if (this.activity.isPlayingThisPlaylist())
			{
				if ("com.ixderio.mp3dangdut.koplomonata.broadcast.STATE_CHANGED".equals(action))
				{
					s = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.STATE");
					intent.getIntExtra("com.ixderio.mp3dangdut.koplomonata.extra.PLAYER_TYPE", 0);
					PlaybackState state;
					// The STATE extra must be an exact PlaybackState name; valueOf throws on any
					// other string.
					state = PlaybackState.valueOf(s);

					switch (state)
					{
						case Preparing:
						{
							if (this.activity.audioService != null)
							{
								this.activity.setTrackTitle(this.activity.audioService.getTrackName());
							}

							// While preparing, the pause button is shown and the time is reset to
							// zero before playback begins.
							this.activity.updatePlayPause(true);
							this.activity.stopProgressTicker();
							if (this.activity.seekBar != null)
								this.activity.seekBar.setProgress(0);
							this.activity.setCurrentTime("0:00");
							break;
						}

						case Stopped:
						{
							this.activity.resetSeekBar();
							this.activity.updatePlayPause(false);
							this.activity.stopProgressTicker();

							// The title is cleared on stop unless it already shows the "no track"
							// text.
							if (this.activity.statusText != null
									&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
								this.activity.setTrackTitle("");

							break;
						}

						case Playing:
						{
							// updateSeekBar reloads the position and schedules progressUpdater
							// again while playing.
							this.activity.updateSeekBar();
							this.activity.updatePlayPause(true);
							this.activity.stopProgressTicker();

							break;
						}

						case Paused:
						{
							this.activity.updatePlayPause(false);
							this.activity.startProgressTicker();
							break;
						}

						default:
							break;
					}

					BaseAdapter adapter;
					adapter = (BaseAdapter) this.activity.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.ixderio.mp3dangdut.koplomonata.broadcast.POSITION_CHANGED".equals(action))
				{
					int position;

					if (this.activity.seekBar != null)
					{
						// A missing position extra moves the bar to 0.
						position = intent.getIntExtra("com.ixderio.mp3dangdut.koplomonata.extra.SEEK_POSITION", 0);

						this.activity.seekBar.setProgress(position);
						this.activity.setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.ixderio.mp3dangdut.koplomonata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String message;
					message = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the "no track" string. While the service is stopped, any
					// other text is blanked unless the title currently shows "no track".
					if (message == null || message.length() == 0)
					{
						message = this.activity.getString(R.string.no_track);
					}
					else
					{
						if (this.activity.audioService != null
								&& this.activity.audioService.getState() == PlaybackState.Stopped)
						{
							if (this.activity.statusText != null
									&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
								message = "";
						}
					}

					this.activity.setTrackTitle(message);
				}
				else if ("com.ixderio.mp3dangdut.koplomonata.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.ixderio.mp3dangdut.koplomonata.broadcast.ERROR".equals(action))
				{
					s = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.ERROR_MESSAGE");
					if (s != null)
					{
						this.activity.setTrackTitle(s);
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's playlist with the stored modes, push it to
	 * the service and redraw the list. LOADED also saves it and refreshes the seek bar. EXPANDED
	 * hides the spinner even when no playlist arrived. NOT_LOADED falls back to expansion, and of
	 * the errors only ERROR_EXPANDING is handled, by hiding the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver
	{
		final Audio112689 activity;

		public PlaylistManagerReceiver(Audio112689 activity)
		{
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String s;
			String action = intent.getAction();

			if ("com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Was this playlist playing before we received this broadcast?
				// If so, update the audio service's playlist

				boolean play_after_update;

				play_after_update = false;

				if (this.activity.audioService != null)
				{
					Playlist audioServicePlaylist;
					audioServicePlaylist = this.activity.audioService.getPlaylist();

					// Decided before the playlist is swapped, against the old one. A service with
					// no playlist, or one playing the old list, gets the new one.
					if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(this.activity.playlist))
					{
						play_after_update = true;
					}
				}

				// Get repeat settings from old playlist
				RepeatMode repeat;
				// Modes come from preferences first, so the user's choices survive the new
				// playlist object.
				repeat = this.activity.getRepeatMode();

				// Get shuffle mode from old playlist
				PlayMode mode;
				mode = this.activity.getPlayMode();

				Playlist pl;
				pl = Audio112689_PlaylistManager.getCurrentPlaylist();

				if (pl != null)
				{
					this.activity.playlist = pl;
					this.activity.playlist.setRepeat(repeat);
					this.activity.playlist.setMode(mode);

					this.activity.updateServicePlaylist(this.activity.playlist);
					this.activity.refreshList(this.activity.getListView());
					this.activity.updateIndicators();

					// The loaded playlist is written back through the manager right away.
					this.activity.savePlaylist();

					if (play_after_update)
					{
						this.activity.audioService.setPlaylist(this.activity.playlist);
						this.activity.audioService.play();
					}

					this.activity.updateSeekBar();

					// The service reports paused, so the time display blinks.
					if (this.activity.audioService != null && this.activity.isPlayingThisPlaylist()
							&& this.activity.audioService.getState() == PlaybackState.Paused)
					{
						this.activity.startProgressTicker();
					}
				}
			}
			else if ("com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				this.activity.expandPlaylist();
			}
			else if ("com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Was this playlist playing before we received this broadcast?
				// If so, update the audio service's playlist

				boolean play_after_update;

				play_after_update = false;

				if (this.activity.audioService != null)
				{
					Playlist audioServicePlaylist;
					audioServicePlaylist = this.activity.audioService.getPlaylist();

					if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(this.activity.playlist))
					{
						play_after_update = true;
					}
				}

				// Get repeat settings from old playlist
				RepeatMode repeat;
				repeat = this.activity.getRepeatMode();

				// Get shuffle mode from old playlist
				PlayMode mode;
				mode = this.activity.getPlayMode();

				Playlist pl;
				pl = Audio112689_PlaylistManager.getCurrentPlaylist();

				if (pl != null)
				{
					this.activity.playlist = pl;
					this.activity.playlist.setRepeat(repeat);
					this.activity.playlist.setMode(mode);

					this.activity.updateServicePlaylist(this.activity.playlist);
					this.activity.refreshList(this.activity.getListView());
					this.activity.updateIndicators();

					if (play_after_update)
					{
						this.activity.audioService.setPlaylist(this.activity.playlist);
						this.activity.audioService.play();
					}

				}

				this.activity.hideRefreshProgress();
			}
			else if ("com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.ixderio.mp3dangdut.koplomonata.Audio112689.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				CacheError error;

				s = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.STATUS");

				if (s != null)
				{
					// The STATUS extra must be a CacheError name for valueOf to succeed.
					error = CacheError.valueOf(s);

					switch (error)
					{
						default:
							break;

						case ERROR_EXPANDING:
						{
							this.activity.hideRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver
	{
		final Audio112689 activity;

		public SetRingtoneReceiver(Audio112689 activity)
		{
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
