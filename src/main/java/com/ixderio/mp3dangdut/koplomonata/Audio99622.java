/*
 * Shows one playlist as a list with a transport bar and sends playback commands to AudioService.
 * The list is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio99622_PlaylistManager, whose broadcast results pass through PlaylistManagerReceiver into
 * syncServicePlaylist and refreshList. Repeat and shuffle modes are kept in shared preferences and
 * override each playlist's own. Long-press menu groups map rows to sound, share, cache and
 * transport actions, while dialogs 2 and 3 fetch and show track details through background tasks.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.text.format.DateUtils;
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

/**
 * List screen for one playlist. It binds AudioService in onStart and unbinds in onStop, and it
 * registers its three receivers for the same span. Playback commands go to the service as intents.
 */
public class Audio99622 extends SherlockListActivity implements View.OnClickListener {

  /**
   * Both statics are shared by every instance of this activity within the process.
   */
  private static boolean sFirstLaunch = true;
  /**
   * onCreate asks it for the "list" theme and passes the result to
   * ActivityHelper.applyActionBarTheme.
   */
  private static ListThemeProvider sThemeHelper = new ListThemeProvider();

  /**
   * This screen's name, handed to the player service as the owner of the playlist it plays.
   */
  static String clientTag = Audio99622.class.getName();

  /**
   * -1 means the theme has not been resolved yet; onCreate resolves it only while it is still -1.
   */
  int themeId = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * The row whose details dialog 3 fetches. It is saved under GettingTrackInfo and cleared by
   * postTrackInfo, clearTrackInfoDialog or onDestroy.
   */
  AudioItem pendingTrackItem;
  /**
   * The list shown on screen. It can be a different object from the service's playlist, and
   * isPlayingPlaylist compares the two with isSameAs.
   */
  Playlist playlist;

  /**
   * True when the resource arrays allow an expandable playlist. It decides whether onStop saves
   * the list and whether onRestart reloads it, and it is kept across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Set from the bundle in onRestoreInstanceState and again whenever onSaveInstanceState runs.
   */
  private Parcelable listState;

  /**
   * serviceConnected decides whether playTrack binds or only refreshes the seek bar.
   * bindingInProgress covers the time between a bindService call and the connection, and both feed
   * the bind and unbind checks in onStart and onStop.
   */
  boolean serviceConnected = false;
  private boolean bindingInProgress = false;

  /**
   * These flags gate the context menu entries and are checked again when an entry is chosen.
   * Nothing in this class changes them from true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareProviderEnabled = true;
  boolean blinkVisible = false;
  boolean pendingAutoplay;

  /**
   * Created on the main thread during construction, so its posts run there. Track-info results and
   * errors are delivered through it.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Null means the view must be found again. updateSeekBar also takes null as the cue to fill the
   * title from the service, which is why playTrack clears it.
   */
  private TextView trackTitle;
  /**
   * The last title text, saved as StatusText. The receivers compare it with the no_track
   * placeholder before blanking the title.
   */
  String statusText;

  /**
   * Offset from an adapter position to a playlist index. Context menu item ids carry the raw
   * adapter position, and the offset is added back when the item is selected.
   */
  private int listOffset;

  /**
   * The inflated body of dialog 2; null until that dialog is first created.
   */
  private View trackInfoView;
  /**
   * Filled by setTrackInfo or resetTrackInfo and saved across recreation under the TrackInfo keys;
   * trackInfoUrl is not among the saved keys.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
  trackInfoShoutcast, trackInfoDescription, trackInfoUrl;

  /**
   * Scroll offset of dialog 2's text, read from its scroll view when state is saved and restored
   * in the same key by onCreate.
   */
  int trackInfoScrollY;
  /**
   * Kept across recreation under "LastBad7Html". differsFromLastHtml uses it to skip a status
   * fetch for an address that equals it.
   */
  volatile String lastBadHtml;
  /**
   * Stays -1 until onCreate can read the default display.
   */
  private int displayRotation = -1;

  private Toast toast = null;

  PendingTask pendingDownload;

  /**
   * Found again on every updateSeekBar call and nulled in onStop. The receivers skip position
   * updates while it is null.
   */
  SeekBar seekBar;

  private TextView timeTotal;
  /**
   * Looked up lazily by setCurrentTime, and stopProgressTicker acts only once it has been found.
   */
  TextView timeCurrent;

  /**
   * Both buttons are looked up again by updatePlayButtons whenever the reference is null.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageView albumArt;

  /**
   * refreshing records a spinner request made before the refresh menu item existed;
   * onCreateOptionsMenu replays it. retainingInstance is true only between
   * onRetainNonConfigurationInstance and the next onPause.
   */
  private boolean needRefreshAction, refreshing, retainingInstance;
  /**
   * The refresh action from the current options menu, or null when the menu has not been built or
   * has no refresh item.
   */
  private MenuItem refreshMenuItem;

  /**
   * May be null. Play, pause, stop and row taps then send nothing, while previous and next move
   * only the local playlist.
   */
  AudioService audioService;
  /**
   * Null when the cache service is unbound. Download and delete then use service intents instead
   * of direct calls.
   */
  AudioCacheService audioCacheService;

  /**
   * Both connection objects live as long as the activity, so the same instances reach bindService
   * and unbindService.
   */
  private ServiceConnection audioConnection = new Audio99622PlayerConnection(this);
  private ServiceConnection cacheConnection = new Audio99622CacheConnection(this);

  boolean cacheBound;

  /**
   * True while dialog 2 should show details. It also makes the next playlist load pass a maximum
   * age of 0.
   */
  boolean showingTrackInfo;
  /**
   * The running cache pass, replaced by notifyCacheChanged and cancelled in onStop.
   */
  private Audio99622CacheUpdateTask cacheUpdateTask;

  private Audio99622$AudioServiceReceiver audioServiceReceiver;
  private Audio99622$SetRingtoneReceiver ringtoneReceiver;
  private Audio99622$PlaylistManagerReceiver playlistReceiver;

  /**
   * The running metadata or status fetch. onDestroy cancels it, and postTrackInfo drops the
   * reference when a result arrives.
   */
  TrackInfoTask trackInfoTask;

  /**
   * The ticker runs only while playback is paused; stopProgressTicker leaves the current time
   * visible.
   */
  ProgressTicker progressTicker = new ProgressTicker(new Audio99622Blinker(this));
  Runnable progressUpdater = new Audio99622ProgressUpdater(this);

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
      final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // LifecycleHelper runs before the default handling, which finishes the activity.
    LifecycleHelper.handleBackPressed(this);
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {

    // A null view has no id to switch on, so it is ignored.
    if (v == null){
      return;
    }

    switch (v.getId()) {
    case R.id.play:
      if (audioService != null) {
        // The service is given this screen's playlist first, so the track index in the intent
        // below refers to this list.
        audioService.setPlaylist(playlist);
        audioService.play();
        // With no local playlist the index falls back to 0. The player type extra is always 0
        // here.
        startService(new Intent(audioService.getPlayAction(), null, Audio99622.this,
            audioService.getClass()).putExtra(
                "com.ixderio.mp3dangdut.koplomonata.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0).putExtra(
                    "com.ixderio.mp3dangdut.koplomonata.extra.PLAYER_TYPE",
                    0));
      }
      break;
    case R.id.pause:
      if (audioService != null) {
        // Pause and stop are sent as intents to the service's own class, so they arrive through
        // the service's start command.
        startService(new Intent(audioService.getPauseAction(), null, this, audioService
            .getClass()));
      }
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService
            .getClass()));
      }
      break;
    case R.id.prev:
      // When the service is playing this playlist, the service moves to the previous track.
      // Otherwise only the local cursor moves, the list redraws and nothing starts playing.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPrevAction(), null, this,
            audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.previous();
          final BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      break;
    case R.id.next:
      // Same split as the previous-track button: the service advances only when it is playing this
      // playlist.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this,
            audioService.getClass()));
      } else {
        if (playlist != null) {
            playlist.advance(AdvanceReason.MANUAL);
            final BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      break;
    case R.id.indicator_shuffle_box:
      // The toggle reads the persisted mode, not the local playlist's mode.
      if (getPlaylistMode() == PlayMode.SEQUENTIAL) {
        // setPlaylistMode persists the new mode, so the next click reads it back and flips it
        // again.
        setPlaylistMode(PlayMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(PlayMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
      break;
    case R.id.indicator_repeat_box:
      RepeatMode repeatMode = getRepeatMode();
      // Each click advances the repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF.
      switch (repeatMode) {
      case ALL_TRACKS:
        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      case ONE_TRACK:
        setRepeatMode(RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
        break;
      case OFF:
        setRepeatMode(RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
        break;
      }
      break;
    }
  }

  @Override
  public boolean onContextItemSelected(final android.view.MenuItem item) {
    // The group id selects the action and the item id is the adapter position, both set in
    // onCreateContextMenu, so the group numbers must match there. Unknown groups reach super.
    boolean processed = false;
    final int index = item.getItemId();
    String dialogText = null;

    // An item id of -1 skips every group and goes straight to super.
    if (index != -1) {
      // For example, offset 10 and a tapped row 3 give playlist index 13.
      final int absIndex = listOffset + index;
      processed = true;
      AudioItem selectedItem = null;
      switch (item.getGroupId()) {
      case 1:
        // The flag is checked again here although the menu was built with the same flags.
        if (ringtoneEnabled) {
          // setRingtone checks external storage, the index and the item type before anything is
          // started.
          setRingtone(absIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (notificationEnabled) {
          setRingtone(absIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (alarmEnabled) {
          setRingtone(absIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent share = null;
          if (playlist != null) {
            // getItem can return null for the index, and that case shows an error toast instead of
            // sharing.
            selectedItem = playlist.getItem(absIndex);
            if (selectedItem != null) {
                dialogText = describeNowPlaying(selectedItem);
              // An empty description falls back to naming the app title instead.
              if (dialogText.length() == 0) {
                dialogText = getString(R.string.listening_to,
                    ActivityHelper.getThemeName(this, themeId));
               }
              // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
              share = new Intent(Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(Intent.EXTRA_TEXT, dialogText);
         } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
          if (share != null) {
            startActivity(share);
          }
        }
        break;
      case 6:
        if (playlist != null) {
          selectedItem = playlist.getItem(absIndex);
          if (selectedItem != null) {
            selectedItem.getType().isLive();
            pendingTrackItem = selectedItem;
            // Dialog 3 is the wait dialog; onPrepareDialog starts the metadata fetch for
            // pendingTrackItem.
            showDialog(3);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(absIndex);
          // Groups 11 and 12 differ only in the autoplay flag. Only cacheable items that are not
          // live streams are downloaded. A bound cache service is called directly; otherwise an
          // intent starts it.
          if (audioItem != null && audioItem.isCacheable() && (!audioItem.getType().isLive())) {
              if (audioCacheService != null) {
                   // Group 11 passes true as the last argument here and AUTOPLAY true on the
                   // intent path; group 12 passes false in both places.
                   audioCacheService.startDownload(audioItem.getUri(), false, true);
              } else {
                  Intent downloadIntent = new Intent(
                      "com.ixderio.mp3dangdut.koplomonata.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra(
                      "com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI", audioItem.getUri());
                  downloadIntent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.AUTOPLAY",
                      true);
                  startService(downloadIntent);
              }
          }
        }
        break;
      case 12:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(absIndex);
          if (audioItem != null && audioItem.isCacheable() && (!audioItem.getType().isLive())) {
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.getUri(), false, false);
            } else {
              Intent downloadIntent = new Intent(
                  "com.ixderio.mp3dangdut.koplomonata.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra(
                  "com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI", audioItem.getUri());
              downloadIntent
              .putExtra("com.ixderio.mp3dangdut.koplomonata.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case 13:
        if (playlist != null) {
          // Cancelling a download needs a bound cache service; with none, the request is dropped.
          if(audioCacheService != null) {
            final AudioItem audioItem = playlist.getItem(absIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.getUri());
            }
          }
        }
        break;
      // Groups 14 and 15 both start the selected track.
      case 14:
        // playTrack moves the local cursor as well, so the row is marked even while the service is
        // unbound.
        playTrack(absIndex);
        break;
      case 15:
          playTrack(absIndex);
          break;
      case 16:
        if (audioService != null && playlist != null) {
          // Pause acts only when the selected row is the current track of the playlist the service
          // is playing. Auto-resume is turned off first so the pause holds.
          if (playlist.isSameAs(audioService.getPlaylist())
              && playlist.isPlayingAt(absIndex)) {
            audioService.play();
            audioService.setAutoAdvance(false);
            startService(new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass()));
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          // Stop follows the same rule as pause: only the service's current track in this
          // playlist.
          if (playlist.isSameAs(audioService.getPlaylist())
              && playlist.isPlayingAt(absIndex)) {
            audioService.play();
            audioService.setAutoAdvance(false);
            startService(new Intent(audioService.getStopAction(), null, this,
                audioService.getClass()));
          }
        }
        break;
      case 18:
        if (audioService != null && playlist != null) {
          // Rewind resets the live position when this row is playing and the stored cached
          // position when the cache service is bound. The list redraws only if either happened.
          boolean update = false;
          if (playlist.isSameAs(audioService.getPlaylist())
              && playlist.isPlayingAt(absIndex)) {
            audioService.play();
            audioService.setAutoAdvance(false);
            audioService.seekTo(0);
            update = true;
          }
          if (audioCacheService != null) {
            audioCacheService.setItemInt(playlist.getTrackUri(absIndex), 0);
            update = true;
          }
          if (update) {
            final BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(absIndex);
          if (audioItem != null) {
            if (audioCacheService != null) {
              // Deletes through the bound cache service, or starts the service with a delete
              // intent.
              audioCacheService.deleteItem(audioItem.getUri());
            } else {
              Intent deleteIntent = new Intent(
                  "com.ixderio.mp3dangdut.koplomonata.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI",
                  audioItem.getUri());
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        processed = false;
      }
    }
    // Anything not handled here is passed to the superclass.
    return processed ? true : super.onContextItemSelected(item);
  }

  @Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    // The transport controls come from a stub. The inflated layout keeps its own root id.
    final ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
    if (vs != null) {
      vs.setLayoutResource(R.layout.music_controls);
      vs.setInflatedId(View.NO_ID);
      final View transport = vs.inflate();
      // When inflation gives nothing, the stub is hidden so its space is not kept in the layout.
      if (transport == null) {
        vs.setVisibility(View.GONE);
      } else {
        final TextView titleView = (TextView) transport.findViewById(R.id.track_title);
        if (titleView != null) {
          try {
            titleView.setTextColor(Color.parseColor("#bebebe"));
          } catch (IllegalArgumentException e) {
            // just leave the title color unchanged
          }
        }
      }
    }

    // True when a restored track-info request exists. It makes the playlist load below use a
    // maximum age of 0 instead of one day.
    boolean hasPendingTaskOrDialog = false;

    // transport controls
    playButton = (ImageButton) findViewById(R.id.play);
    // Each control is null-checked, so a layout without one still loads. onClick tells them apart
    // by view id.
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    final View shuffleBox = findViewById(R.id.indicator_shuffle_box);
    if (shuffleBox != null) {
      shuffleBox.setOnClickListener(this);
    }

    final View repeatBox = findViewById(R.id.indicator_repeat_box);
    if (repeatBox != null) {
      repeatBox.setOnClickListener(this);
    }

    // The theme is looked up only when the id is still unresolved.
    if (themeId == -1) {
      themeId = ActivityHelper.getThemeId(this);
    }

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // false turns off the home-as-up arrow, so this screen shows no up affordance in the action
      // bar.
      ActivityHelper.applyActionBarTheme(actionBar, false, sThemeHelper.resolveTheme(
              this, "list"));
      ActivityHelper.applyTheme(this, actionBar, themeId);
    }

    final ListView listView = getListView();

    // Long-pressing a row then calls onCreateContextMenu with that row's AdapterContextMenuInfo.
    registerForContextMenu(listView);

    final View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) {
      // ARGB colour: alpha 0x7F, about half opacity, over grey 0x333333.
      frosting.setBackgroundColor(0x7F333333);
    }

    // The keys read here must match the ones written in onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // If dialog 3 is shown again, onPrepareDialog starts the fetch for this restored item.
      pendingTrackItem = savedInstanceState
          .getParcelable("GettingTrackInfo");
      hasPendingTaskOrDialog = hasPendingTaskOrDialog
          || (pendingTrackItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState
          .getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState
          .getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the last title text into the transport bar.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshing = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState
          .getBoolean("PlaylistIsExpandable");
    }

    // One-shot flag, cleared on every create. Only refreshList consumes it, after the playlist and
    // service are both present.
    pendingAutoplay = false;

	// When the manager service is idle, expandable playlists load from it asynchronously, and the
	// result arrives in PlaylistManagerReceiver. Other playlists are built right away from the
	// resource arrays.
	if (!Audio99622_PlaylistManager.isLoadingOrExpanding(
			        this)) {
		playlistExpandable = Playlist.hasResources(this, R.array.Audio99622_track_types,
				R.array.Audio99622_track_files);
		if (playlistExpandable) {
			// needRefreshAction keeps the refresh item in the options menu for an expandable list.
			needRefreshAction = true;
			// A fresh start passes DAY_IN_MILLIS, 86,400,000 ms, while a restored dialog or
			// pending request passes 0.
			final long maxAgeMS = (showingTrackInfo || hasPendingTaskOrDialog) ? 0
					: DateUtils.DAY_IN_MILLIS;
			loadPlaylist(maxAgeMS);
		} else {
			// The id and owner here match those set by expandPlaylist, and the modes come from the
			// persisted preferences.
			playlist = new PlaylistBuilder(this).setId(
							"Audio99622/playlist_540117_574534_99622")
					.setResources(
									this,
									R.array.Audio99622_track_files,
									R.array.Audio99622_track_titles,
									R.array.Audio99622_track_descriptions,
									R.array.Audio99622_track_types)
					.setSource(ExpandMode.AUTOMATIC)
					.setMode(getPlaylistMode()).setRepeat(getRepeatMode())
					.setOwner(this.getClass().getName()).build();
			// With no adapter yet, this creates the PlaylistAdapter; the icons then show the
			// persisted modes.
			refreshList(listView);
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}
	} else {
		// The manager is already busy, so its result comes by broadcast. Expandability is
		// recomputed only on a fresh start; otherwise it was restored from the bundle.
		if (savedInstanceState == null) {
			playlistExpandable = Playlist.hasResources(this, R.array.Audio99622_track_types,
					R.array.Audio99622_track_files);
			needRefreshAction = playlistExpandable;
		}
		// The manager's current playlist can still be null while it works; refreshList shows
		// whatever is there and the receiver replaces it later.
		playlist = Audio99622_PlaylistManager.getCurrentPlaylist();
		refreshList(listView);
		// If the menu does not exist yet, showRefreshSpinner only records the request.
		if (Audio99622_PlaylistManager.isExpanding(this)) {
			showRefreshSpinner();
		}
	}

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LifecycleHelper.applyLayout(this,
        (LinearLayout) findViewById(R.id.contentLayout));
    ScreenHelper.applyScreenSettings(this);

    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View view,
      final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    // The cast holds because the context menu was registered for the list view only.
    final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The absolute playlist index is used only for checks here; menu items keep the adapter
    // position.
    final int position = adapterMenuInfo.position + listOffset;

    // No menu is built for positions outside the playlist.
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        // For example, offset 10 and row 3 put item 13's title in the header while every entry's
        // id stays 3.
        menu.setHeaderTitle(audioItem.getTitle());

        // Group numbers 1 to 4 and 6 must match the cases in onContextItemSelected.
        menu.add(6, adapterMenuInfo.position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        // With no item at a valid index, the generic title is shown. The sound and share entries
        // can still be added, but the track-info entry is not.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // A ringtone entry is offered only on devices reported to have a phone radio.
      if (ringtoneEnabled && hasCellularPhone()) {
        menu.add(1, adapterMenuInfo.position, 0,
            R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, adapterMenuInfo.position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, adapterMenuInfo.position, 0,
            R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, adapterMenuInfo.position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    // 0 comes from the dialog factory, 2 shows track info and 3 waits for track info.
    // onPrepareDialog fills 2 and 3 each time they are shown.
    switch (id) {
      case 0: {
        return DialogFactory
            .createDialog(this);
      }
      case 2: {
        // The view is kept so that onPrepareDialog and onSaveInstanceState can reach its fields
        // and scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        // While the dialog is managed, onCreateDialog runs once per id, so this view and these
        // listeners serve every later showing.
        return new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok,
            new Audio99622ClickListener(Audio99622.this))
            .setOnCancelListener(new Audio99622CancelListener(Audio99622.this))
            .create();
      }
      case 3: {
        final ProgressDialog waitForTrackInfoDialog = new ProgressDialog(
            this);
        waitForTrackInfoDialog
            .setMessage(getString(R.string.getting_track_info));
        // Indeterminate, since no progress value is ever set. Cancelling goes to
        // Audio99622TaskCancelListener.
        waitForTrackInfoDialog.setIndeterminate(true);
        waitForTrackInfoDialog
        .setOnCancelListener(new Audio99622TaskCancelListener(
            Audio99622.this));
        return waitForTrackInfoDialog;
      }
    }
    // Other ids get the framework default, which returns null.
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(final com.actionbarsherlock.view.Menu menu) {

    final MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share intent is computed when the menu is created, so it reflects playback at that
    // moment.
    if (shareProviderEnabled) {
      final com.actionbarsherlock.view.MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        final ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
        if (shareActionProvider != null) {
          // The provider keeps its own ranking of share targets in this history file.
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          shareActionProvider.setShareIntent(createShareIntent());
         }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The default items are appended after the list menu.
    inflater.inflate(R.menu.default_options_menu, menu);
    // This screen's own entry is removed, so the shared menu does not offer the screen already
    // shown.
    menu.removeItem(R.id.menu_audio99622);

    // The menu item reference is kept so the spinner can be attached to and removed from it.
    if (needRefreshAction) {
      // If the inflated menu has no refresh item, this stays null and showRefreshSpinner only
      // records its request.
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Replays a spinner request made before the menu existed.
      if (refreshing) {
          showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      // Removing the item keeps the refresh action off for lists that cannot expand.
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    LifecycleHelper.handleDestroy(this);
    super.onDestroy();
    // Cancels any running metadata fetch so it does not report back to a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    // Only here does this class null audioService; onStop unbinds but keeps the reference.
    audioService = null;
    // Drops the album art drawables along with the view reference.
    if (albumArt != null) {
      albumArt.setImageDrawable(null);
      albumArt.setBackgroundDrawable(null);
      albumArt = null;
    }
  }

  @Override
  protected void onListItemClick(final ListView listView, final View view,
      final int position, final long id) {
    // For example, offset 0 and a tapped row 4 play playlist index 4.
    final int absPosition = listOffset + position;
    // Negative absolute positions are ignored.
    if (absPosition >= 0) {
      playTrack(absPosition);
    }
    super.onListItemClick(listView, view, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(
      final com.actionbarsherlock.view.MenuItem item) {

    boolean processed = false;

    switch (item.getItemId()) {
      // This item only shows a toast; it never scrolls the list.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        processed = true;
        break;
      }

      case R.id.stop: {
        // The field is read once into a local, so the null check and the intent use the same
        // service.
        final AudioService service = audioService;
        if (service != null) {
          startService(new Intent(service.getStopAction(), null, Audio99622.this,
              service.getClass()));
        }
        processed = true;
        break;
      }
      case R.id.shuffle_mode_on: {
        // processed stays false for both shuffle items, so they are also offered to
        // ActivityHelper and super.
        setPlaylistMode(PlayMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setPlaylistMode(PlayMode.SEQUENTIAL, null);
        break;
      }
      case R.id.repeat_mode_off: {
        // The repeat items count as handled only when a playlist exists.
        if (playlist != null) {
          // With no playlist, the mode is neither applied nor stored, and the item falls through
          // to ActivityHelper and super.
          setRepeatMode(RepeatMode.OFF, null);
          processed = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;
      }
      case R.id.refresh:
        // The scroll position is stored first so refreshList can restore it after expansion.
        saveListState();
        expandPlaylist();
        processed = true;
      	break;
      case R.id.share: {
        // Choosing the item directly builds a fresh intent, unlike the provider's intent fixed
        // when the menu was created.
        startActivity(createShareIntent());
        processed = true;
        break;
	    }
    }
    // ActivityHelper is tried only for unhandled items, so the shared entries from
    // default_options_menu open their screens here.
    return processed ? true
        : (ActivityHelper.handleOptionsItem(this, item) ? true : super
            .onOptionsItemSelected(item));
  }

  @Override
  protected void onPause() {
    LifecycleHelper.handlePause(this);
    super.onPause();
    // Persists the scroll position, the current track and the player state.
    saveListState();
    // Cleared here; onRetainNonConfigurationInstance sets it again before a configuration change.
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Title is always shown, with a placeholder when empty. Each other field hides its
        // heading, rule line and text when empty.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = null;
          String text = null;
          View headerView = null, lineView = null;
          textView = (TextView) trackInfoView
              .findViewById(R.id.title_text);
          if (textView != null) {
            text = trackInfoTitle;
            if (text != null && text.length() > 0) {
              textView.setText(text);
            } else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }
          // The same show-or-hide block repeats for artist, album, year, shoutcast and
          // description, each with its own heading and rule ids.
          int visibility = View.VISIBLE;
          headerView = trackInfoView
              .findViewById(R.id.artist_heading);
          lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView
              .findViewById(R.id.artist_text);
          text = trackInfoArtist;
          if (text != null && text.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(visibility);
            }
            if (lineView != null) {
              lineView.setVisibility(visibility);
            }
            if (textView != null) {
              textView.setText(text);
              textView.setVisibility(visibility);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headerView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          text = trackInfoAlbum;
          if (text != null && text.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(visibility);
            }
            if (lineView != null) {
              lineView.setVisibility(visibility);
            }
            if (textView != null) {
              textView.setText(text);
              textView.setVisibility(visibility);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          text = trackInfoYear;
          if (text != null && text.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(visibility);
            }
            if (lineView != null) {
              lineView.setVisibility(visibility);
            }
            if (textView != null) {
              textView.setText(text);
              textView.setVisibility(visibility);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView
              .findViewById(R.id.shoutcast_text);
          text = trackInfoShoutcast;
          if (text != null && text.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(visibility);
            }
            if (lineView != null) {
              lineView.setVisibility(visibility);
            }
            if (textView != null) {
              textView.setText(text);
              textView.setVisibility(visibility);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headerView = trackInfoView
              .findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView
              .findViewById(R.id.description_text);
          text = trackInfoDescription;
          if (text != null && text.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(visibility);
            }
            if (lineView != null) {
              lineView.setVisibility(visibility);
            }
            if (textView != null) {
              textView.setText(text);
              textView.setVisibility(visibility);

              final ScrollView scrollView = (ScrollView) trackInfoView
                  .findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is restored in a posted runnable so it runs after the dialog has laid
                // out its text.
                scrollView.post(new Audio99622ScrollRunnable(
                    this, scrollView));
              }
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: {
        // Read into a local so the branches below use one value even though pendingTrackItem may
        // be reset.
        final AudioItem pendingTrackInfoItem = pendingTrackItem;
        if (pendingTrackInfoItem != null) {
          // Assets and remote files get a file or stream metadata task; live streams get a status
          // fetch. Each task reports back through a callback.
          if (!pendingTrackInfoItem.getType().isLive()) {
            // The item stays pending while the task runs; postTrackInfo clears it.
            pendingTrackItem = pendingTrackInfoItem;
            if (pendingTrackInfoItem.isAsset()) {
              // local audio
              final Audio99622MetadataCallback callback = new Audio99622MetadataCallback(
                  this, pendingTrackInfoItem);
              // trackInfoTask keeps the task so onDestroy can cancel it.
              final MetadataTask metadataTask = new MetadataTask(callback);
              trackInfoTask = metadataTask;

              String filePath = null;
              try {
                filePath = pendingTrackInfoItem.getUri();
                // Asset path is folder + "/" + uri when a folder is set; for example, folder "a"
                // and uri "b.mp3" give "a/b.mp3".
                final String audioFolder = playlist != null ? playlist.getFolder()
                    : Playlist.folderOf("Audio99622/playlist_540117_574534_99622");
                if (audioFolder != null && !"".equals(audioFolder)) {
                  filePath = audioFolder + "/" + filePath;
                }
                // openFd throws an IOException when the asset cannot be opened, which clears the
                // request and posts the item below.
                metadataTask.execute(getAssets().openFd(filePath));
              } catch (final IOException e) {
                e.printStackTrace();
                // The request is cleared before posting, so a later state save does not restore a
                // failed item.
                trackInfoTask = null;
                pendingTrackItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Audio99622TrackInfoRunnable(
                      this, pendingTrackInfoItem));
                }
              }
            } else {
              // remote stream
              final Audio99622MetadataCallback callback = new Audio99622MetadataCallback(
                  this, pendingTrackInfoItem);
              final StreamTrackInfoTask strTask = new StreamTrackInfoTask(
                  callback);
              trackInfoTask = strTask;
              strTask.execute(pendingTrackInfoItem.getUri());
            }
          } else {
            // live stream: fetch its status unless this address failed before
            if (differsFromLastHtml(pendingTrackInfoItem.getUri())) {
              pendingTrackItem = pendingTrackInfoItem;
              final Audio99622TrackListener listener = new Audio99622TrackListener(
                  this, pendingTrackInfoItem);
              final NetworkTrackInfoTask webTask = new NetworkTrackInfoTask(listener);
              trackInfoTask = webTask;
              webTask.execute(pendingTrackInfoItem.getUri());
            } else {
              // postTrackInfo gets TrackMetadata.empty(), the sentinel that setTrackInfo treats as
              // no status.
              postTrackInfo(pendingTrackInfoItem, TrackMetadata.empty());
            }
          }
        } else {
          // With no pending item, an error runnable is posted instead of a fetch.
          if (uiHandler != null) {
            uiHandler.post(new Audio99622TrackInfoErrorRunnable(
                this));
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(
      final com.actionbarsherlock.view.Menu menu) {
    // Checks the submenu entry matching the persisted shuffle mode.
    com.actionbarsherlock.view.MenuItem item = menu
            .findItem(R.id.shuffle_mode);
    if (item != null) {
      final SubMenu shuffleMenu = item.getSubMenu();
      if (shuffleMenu != null) {
        // For example, a stored SHUFFLE checks shuffle_mode_on and a stored SEQUENTIAL checks
        // shuffle_mode_off.
        int modeMenuId = (getPlaylistMode() == PlayMode.SEQUENTIAL) ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        item = shuffleMenu.findItem(modeMenuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      final com.actionbarsherlock.view.SubMenu repeatMenu = item.getSubMenu();
      if (repeatMenu != null) {
        // Any unexpected repeat mode checks the off entry.
        int modeMenuId = -1;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ALL_TRACKS:
            modeMenuId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            modeMenuId = R.id.repeat_mode_single;
            break;
          case OFF:
            modeMenuId = R.id.repeat_mode_off;
            break;
          default:
            modeMenuId = R.id.repeat_mode_off;
            break;
        }
        item = repeatMenu.findItem(modeMenuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are reloaded on restart. An expanded list is expanded again, and a
    // saved one is loaded if at most one day old.
    if (playlistExpandable){
      LifecycleHelper.handleRestart();
       // Any status other than EXPANDED or SAVED leaves the list as it is.
       CacheError loadStatus =  Audio99622_PlaylistManager.readStatus(this);
       if (loadStatus == CacheError.EXPANDED) {
         expandPlaylist();
       } else if (loadStatus == CacheError.SAVED) {
         loadPlaylist(DateUtils.DAY_IN_MILLIS);
       }
      }
      }

  @Override
protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Applied in onResume and then cleared, so it restores the scroll once.
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
protected void onResume() {
    super.onResume();

    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }

    LifecycleHelper.handleResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change.
    retainingInstance = true;
    // The framework's value is returned unchanged; only the flag is set.
    return super.onRetainNonConfigurationInstance();
  }

  @Override
public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    // The same list state is stored in the bundle and in the field.
    listState = getListView().onSaveInstanceState();

    outState.putParcelable("listState", listState);

    final AudioItem pendingTrackInfoItem = pendingTrackItem;
    if (pendingTrackInfoItem != null) {
      // Saved only when a request is pending. onCreate then reads a missing key as null.
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is saved only while the dialog is showing; when absent, onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView
          .findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The offset also stays in trackInfoScrollY for when the dialog is prepared again without
        // recreation.
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshing);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    LifecycleHelper.handleStart(this);

    ActivityHelper.refreshActionBarTheme(getSupportActionBar(), themeId);

    playerType = PodcastPreferences.getPlayerType(this);

    // The two flags keep repeated starts from binding twice. onStop clears both after unbinding.
    if (!serviceConnected && !bindingInProgress) {
      bindingInProgress = true;
      // BIND_AUTO_CREATE creates the service when it is not running. The START action and player
      // type 0 ride on the bind intent.
      final Intent intent = new Intent("com.ixderio.mp3dangdut.koplomonata.audio.action.START", null, this,
          AudioService.class).putExtra(
          "com.ixderio.mp3dangdut.koplomonata.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound for the same span as the player; onStop unbinds it.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection,
        Context.BIND_AUTO_CREATE);

    // A receiver is registered only while its field is null. onStop unregisters and nulls each
    // one, so every start registers exactly once.
    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.ixderio.mp3dangdut.koplomonata.broadcast.STATE_CHANGED");
      filter.addAction("com.ixderio.mp3dangdut.koplomonata.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixderio.mp3dangdut.koplomonata.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixderio.mp3dangdut.koplomonata.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixderio.mp3dangdut.koplomonata.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Audio99622$AudioServiceReceiver(
          this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter ringtoneFilter = new IntentFilter(
          "com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new Audio99622$SetRingtoneReceiver(this);
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter(
    		  Audio99622_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
      filter.addAction(Audio99622_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
      filter.addAction(Audio99622_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
      filter.addAction(Audio99622_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
      filter.addAction(Audio99622_PlaylistManager.BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new Audio99622$PlaylistManagerReceiver(
          this);
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // Brings the seek bar up to date with whatever the service is doing now.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is written out unless the manager is already saving it.
    if (playlistExpandable && playlist != null){
	     if (! (Audio99622_PlaylistManager.isSavingOrExpanding(
	    		        this)))
	      savePlaylist();
      }

    // A playlist load still running is cancelled, since its result would reach a stopped activity.
    final Audio99622CacheUpdateTask task = cacheUpdateTask;
    if (task != null) {
      task.cancel(true);
      cacheUpdateTask = null;
    }

    // Unbinds once a bind was asked for, whether or not the connection completed.
    if (serviceConnected || bindingInProgress) {
      unbindService(audioConnection);
      serviceConnected = false;
      bindingInProgress = false;
    }

    // onServiceDisconnected does not run on unbind, so the flag is cleared here.
    unbindService(cacheConnection);
    cacheBound = false;

    if (audioServiceReceiver != null) {
      // Each unregister pairs with the registration in onStart, and the null checks keep a second
      // onStop from unregistering twice.
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Views are nulled so the next start looks them up again.
    trackTitle = null;
    seekBar = null;
    // The spinner is hidden and refreshing is cleared, so a later menu build does not replay a
    // stale request.
    hideRefreshSpinner();
    LifecycleHelper.handleStop(this);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The text has the form "Title (genre, year, bitrate)" with missing parts left out. For example,
   * title "X", year "1999" and bitrate "128" give "X (1999, 128)". Web links add the uri after a
   * space. With no title the uri is used. The result is always wrapped in the listening_to string.
   */
  private String describeNowPlaying(final AudioItem item) {
     String nowPlaying = "";
     if (item != null) {
         // A null or empty title takes the uri branch below.
         nowPlaying = item.getTitle();
       if (nowPlaying != null && nowPlaying.length() > 0) {
         final String genre = item.getGenre();
         final String year = item.getYear();
         final String bitRate = item.getBitRate();
         final boolean hasGenre = genre != null && genre.length() > 0;
         final boolean hasYear = year != null && year.length() > 0;
         final boolean hasBitRate = bitRate != null
             && bitRate.length() > 0;
         if (hasGenre || hasYear || hasBitRate) {
           nowPlaying += " (";
           // For example, genre "Pop" with bitrate "128" and no year gives " (Pop, 128)".
           if (hasGenre) {
             nowPlaying += genre;
             if (hasYear) {
               nowPlaying += ", " + year;
             }
             if (hasBitRate) {
               nowPlaying += ", " + bitRate;
             }
           } else if (hasYear) {
             nowPlaying += year;
             if (hasBitRate) {
                 nowPlaying += ", " + bitRate;
             }
            } else if (hasBitRate) {
             nowPlaying += bitRate;
           }
           nowPlaying += ")";
         }
         if (item.isShowUri()) {
           if (nowPlaying.length() > 0) {
             nowPlaying += " ";
           }
           final String uri = item.getUri();
           nowPlaying += uri;
         }
      } else {
        final String uri = item.getUri();
        if (uri != null && uri.length() > 0) {
          nowPlaying = item.getUri();
        } else {
          nowPlaying = "";
        }
      }
    }
    // An item with neither title nor uri still yields listening_to with an empty argument.
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Storage, playlist, index and item are checked in that order, and each failure shows its own
   * toast. Only a stored track, on a device allowed that type, reaches SetRingtoneService.
   */
  private void setRingtone(final int index, final int ringtoneType) {
    // "mounted" is the media-mounted state, and setting any sound needs external storage.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        // An invalid index leaves the item null and shows the same toast as a missing item.
        if (playlist.isValidIndex(index)) {
          selectedItem = playlist.getItem(index);
        }
        if (selectedItem != null) {
          // Live streams are refused, and the ringtone type is refused on devices without a phone
          // radio.
          if (selectedItem.getType().isLive()) {
            // The toast names the sound type; for example, TYPE_ALARM inserts the alarm_sound
            // string.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!hasCellularPhone()
              && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            // The work runs in SetRingtoneService, which broadcasts the result to
            // SetRingtoneReceiver.
            final Intent ringtoneIntent = new Intent(this,
                SetRingtoneService.class);
            ringtoneIntent.putExtra(
                "com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.AUDIO_ITEM",
                selectedItem);
            // The folder is sent with the item; the same folder prefixes asset paths in
            // onPrepareDialog.
            ringtoneIntent.putExtra(
                "com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.AUDIO_FOLDER",
                playlist.getFolder());
            ringtoneIntent.putExtra(
                "com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Gives the localized name used in setRingtone's refusal toasts.
   */
  private String ringtoneTypeName(final int ringtoneType) {
    String returnValue = null;
    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      returnValue = getString(R.string.ringtone);
    } else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
      returnValue = getString(R.string.notification_sound);
    } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
      returnValue = getString(R.string.alarm_sound);
    } else {
      // Only the three RingtoneManager types used by the context menu are accepted.
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return returnValue;
  }

  private void loadPlaylist(final long maxAgeMSecs) {
    // The maximum age goes to the manager in milliseconds. The file name must match the one used
    // by savePlaylist and expandPlaylist.
    final Intent result = new Intent(
    		"com.acmeapps.mp3dangdut.koplomonata.Audio99622.PlaylistManager.action.LOAD", null,
        this, Audio99622_PlaylistManager.class);
    result.putExtra(Audio99622_PlaylistManager.EXTRA_FILENAME,
    		"Audio99622_playlist.json");
    result.putExtra(
    		"com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMSecs);
    // The manager is started, not bound. Its results reach this screen only while the playlist
    // receiver is registered, between onStart and onStop.
    startService(result);
  }

  /**
   * Moves the local cursor, then, with a bound service and a row at that position, hands the
   * service this playlist and sends a play intent carrying the index.
   */
  final void playTrack(final int index) {
     if (playlist != null) {
       // The local cursor moves even when the service is not bound.
       playlist.setCurrentIndex(index);
     }

    // index is used both as a playlist index and as an adapter position.
    final AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);

    // A null adapter item or an unbound service sends nothing, though the cursor moved above stays
    // moved.
    if (selectedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.play();
      // Auto-resume is turned off so the explicit play request wins.
      audioService.setAutoAdvance(false);

	      final Intent intent = new Intent(audioService.getPlayAction(), null, this,
	              audioService.getClass()).putExtra(
                  "com.ixderio.mp3dangdut.koplomonata.extra.TRACK_INDEX", index);

	      startService(intent);
      // Clearing trackTitle makes the next updateSeekBar fetch the title from the service.
      trackTitle = null;

      // If not yet bound, the same play intent is used for binding.
      if (!serviceConnected) {
        bindingInProgress = true;
        // bindingInProgress keeps onStart from issuing a second bind before the connection
        // arrives.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setPlaylistMode(final PlayMode playMode,
      final String toastText) {
    Playlist _playlist = playlist;
    if (_playlist != null) {
      _playlist.setMode(playMode);
      if (playMode == PlayMode.SHUFFLE) {
        _playlist.shuffle();
      }
    }

    // The local playlist is handled first, then the service's copy.
    _playlist = null;

    final AudioService audioService2 = audioService;
    if (audioService2 != null) {
      _playlist = audioService2.getPlaylist();
    }
    // The service's copy is given the same mode, so both lists agree on it.
    if (_playlist != null){
      _playlist.setMode(playMode);
      if (playMode == PlayMode.SHUFFLE) {
        boolean createNewOrder = true;
        if (playlist != null) {
          // The service copy is reshuffled only when its tracks differ from the local playlist's.
          if (_playlist.sharesOrderWith(playlist)) {
            createNewOrder = false;
          }
        }
        if (createNewOrder) {
        _playlist.shuffle();
       }
      }
    }

    updateShuffleIcon(playMode);

    // Stored by enum name; getPlaylistMode reads it back with valueOf.
    final SharedPreferences prefs = getSharedPreferences(
        "com.ixderio.mp3dangdut.koplomonata.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playMode.name());
        // commit stores the value before it returns, so the next getPlaylistMode call reads it.
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      // Menu selections pass null text, so only the shuffle box shows a toast.
      showToast(toastText);
    }
  }

  /**
   * Called after every playlist change and from executeAutoPlay. A null list view makes it do
   * nothing, autoplay included.
   */
  final void refreshList(final ListView listView) {
    if (listView != null) {
      // The adapter is created once and later only handed the new playlist.
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, playlist,
            R.layout.audio_list_row_audio99622));
      } else {
        final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // Restores the scroll position stored by saveListState.
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final int listIndex = prefs.getInt("listIndex", 0);
        final int listTop = prefs.getInt("listTop", 0);
        // For example, saved index 5 and top -12 put row 5 twelve pixels above the top edge again.
        getListView().setSelectionFromTop(listIndex, listTop);
      }

      // Autoplay happens at most once per create. "Always" plays the first track, and "on new
      // list" plays only when the service is not already on this playlist.
      if (pendingAutoplay && playlist != null && audioService != null) {
        final Playlist audioListPlaylist = audioService.getPlaylist();
        boolean startPlaying = false;
        boolean isAudioList = false;
        isAudioList = playlist.isSameAs(audioListPlaylist);
        if (audioService.isActive()) {
          startPlaying = true;
        } else if (audioService.isPreparing()) {
          if (!isAudioList) {
            startPlaying = true;
          }
        }
        if (startPlaying) {
          // playTrack(0) reads the adapter's first row, which is the first track.
          playTrack(0);
        }
        pendingAutoplay = false;
      }
    }
  }

  // Fills the track info dialog fields from the item and its stream status.
  final void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // The empty sentinel is compared by identity, and it is treated like a null.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      final String separator = System.getProperty("line.separator");
      // For example, title "Radio" and song "A - B" give "Radio", a blank line, then "A - B".
      if (metadata.getSongTitle().length() > 0) {
        // The current song goes on a separate line below the title, after a blank line.
        trackInfoTitle = item.getTitle() + separator + separator
            + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.getTitle();
      }
      // A non-zero status reads as online. The listener counts and the bitrate fill four more
      // lines, one per string resource.
      trackInfoShoutcast = new StringBuilder()
          .append(metadata.getStatus() != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners,
              metadata.getCurrentListeners(), metadata.getUniqueListeners()))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners,
              metadata.getPeakListeners()))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners,
              metadata.getMaxListeners()))
          .append(separator)
          .append(getString(R.string.metadata_bitrate,
              metadata.getBitrate())).toString();
    } else {
      trackInfoTitle = item.getTitle();
      trackInfoShoutcast = "";
    }
    // Cleared so onPrepareDialog hides these sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description comes from the item in both cases, so besides title and shoutcast it is the
    // only section that can show.
    trackInfoDescription = item.getDescription();
  }

  /**
   * True only when the cache service maps the uri to a path that exists on disk; an empty uri
   * gives false.
   */
  final boolean isCached(final String uri) {
    // Returns false whenever the cache service is not bound.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getItemPath(uri)).exists();
  }

  // Hands a freshly loaded playlist to the service, keeping its current track where possible.
  final void syncServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist audioListPlaylist = audioService.getPlaylist();
      if (audioListPlaylist != null) {
        // Must run before isIdentical is called.
        Playlist.verifyState();
        if (!audioListPlaylist.isIdentical(playlist)) {
          // If the service is on some other playlist, it is left untouched.
          if (!audioListPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // For example, if the service is at index 2 but its item 2 is no longer its current
          // item, that current item is searched for in the new list; found at 5, the new cursor
          // becomes 5.
          int trackIndex = audioListPlaylist.getCurrentIndex();
          // The service's index is kept if it still points at the service's current item.
          // Otherwise the item is looked up by equality and then by uri, and -1 means not found.
          if (trackIndex == -1
              || !AudioItem.areSame(audioListPlaylist.getItem(trackIndex),
                  audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
              }
            } else {
              trackIndex = -1;
            }
          }
          // An index that is not found leaves the new playlist's cursor unchanged.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The new playlist takes over the service's player state before it is handed over.
        newPlaylist.setState(audioService.getState());
      }
      // Also reached when the service had no playlist, which hands it the new one without copying
      // index or state.
      audioService.setPlaylist(newPlaylist);
      audioService.play();
    }
  }

  /**
   * Hides the ringtone menu entry and refuses ringtone requests when it returns false.
   */
  private boolean hasCellularPhone() {
    boolean returnValue = false;
    final TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as having a phone.
    if (service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      returnValue = true;
    }
    return returnValue;
  }

  // Also used by the ShareActionProvider
  private Intent createShareIntent() {
    String nowPlaying = "";
    // Prefers the service's now-playing text when it is prepared, ignoring the "no track"
    // placeholder. Falls back to the local current item, and then to the app title.
    if (audioService != null && audioService.hasTrack()) {
      final String trackName = audioService.getTrackName();
      if (trackName != null && trackName.length() > 0 &&
          !trackName.equals(getString(R.string.no_track))) {
        nowPlaying = getString(R.string.listening_to, trackName);
      }
      // The uri is appended even when no track name was usable, so the text can be just the uri.
      final AudioItem playlistItem = audioService
         .getCurrentItem();
      if (playlistItem != null && playlistItem.isShowUri()) {
        if (nowPlaying.length() > 0) {
          nowPlaying += " ";
        }
        nowPlaying += playlistItem.getUri();
      }
    } else if (playlist != null) {
      // A cursor of -1 means no current track, so the app-title fallback below applies.
      if (playlist.getCurrentIndex() != -1) {
        final AudioItem playlistItem = playlist
            .getCurrentItem();
        nowPlaying = describeNowPlaying(playlistItem);
      }
    }
    if (nowPlaying.length() == 0) {
      nowPlaying = getString(R.string.listening_to,
          ActivityHelper.getThemeName(this, themeId));
    }
    final Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
    return share;
  }

  /**
   * For example, a stored "ONE_TRACK" returns ONE_TRACK, and with nothing stored the default name
   * "OFF" is parsed.
   */
  final RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    final SharedPreferences prefs = getSharedPreferences(
        "com.ixderio.mp3dangdut.koplomonata.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      // The stored name wins. A name that is not a RepeatMode constant makes valueOf throw. The
      // fallbacks below apply only when no preferences are returned.
      repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
          RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.getRepeat();
      } else if (audioService != null) {
        repeatMode = audioService.getRepeat();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  void updateRepeatIcon(final RepeatMode repeatMode) {
    // The icon is looked up on every call rather than kept in a field.
    final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (repeatMode) {
      case OFF:
    	  repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
	        break;
	      case ONE_TRACK:
	    	  repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
	        break;
	      case ALL_TRACKS:
	    	  repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
	        break;
        default:
    	  repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;
      }
    }
  }

  private void showToast(final String toastText) {
	    if (toastText != null && toastText.length() > 0) {
	      // One toast is reused, so rapid toggles replace its text instead of queueing messages.
	      if (toast == null) {
	        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	      }
	      if (toast != null) {
	        toast.setText(toastText);
	        toast.show();
	      }
	    }
	  }

  private void setRepeatMode(final RepeatMode repeatMode,
      final String toastText) {
    // The mode goes to both service and playlist and is persisted for getRepeatMode.
    if (audioService != null) {
      audioService.setRepeat(repeatMode);
    }
    if (playlist != null) {
      playlist.setRepeat(repeatMode);
    }
    updateRepeatIcon(repeatMode);
    final SharedPreferences prefs = getSharedPreferences(
        "com.ixderio.mp3dangdut.koplomonata.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // Stored by enum name, so getRepeatMode can parse it with valueOf.
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  final void updatePlayButtons(final boolean isPlaying) {
    // Pause shows only while playing this playlist; play and pause are never both visible.
    final boolean showPause = isPlaying && isPlayingPlaylist();
    if (playButton == null) {
      // Found again here if onCreate could not find them.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  final void stopProgressTicker() {
    // Nothing is stopped until setCurrentTime has found timeCurrent.
    if (progressTicker != null && timeCurrent != null) {
      progressTicker.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  final void startProgressTicker() {
    if (progressTicker != null) {
      // Called for paused playback: by the Paused broadcast, by doResumePlayer, and after a load
      // onto a paused list.
      progressTicker.start();
    }
  }

  final void resetSeekBar() {
    if (seekBar == null) {
      // Looked up again because onStop nulls seekBar.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void setTotalTime(final String playTime) {
    if (timeTotal == null) {
      timeTotal = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotal != null) {
      timeTotal.setText(playTime);
    }
  }

  final void setCurrentTime(final String playTime) {
    if (timeCurrent == null) {
      timeCurrent = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrent != null) {
      timeCurrent.setText(playTime);
    }
  }

  /**
   * For example, a url equal to lastBadHtml returns false, so onPrepareDialog posts empty metadata
   * without fetching.
   */
  final boolean differsFromLastHtml(final String url) {
    // A null url counts as already failed.
    return (url != null && (!url.equals(lastBadHtml)));
  }

  final void postTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // The request is cleared before posting, so state saved after this point does not restore it.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (uiHandler != null) {
      // Posting through the handler runs the display step on the main thread after the current
      // message finishes.
      uiHandler.post(new Audio99622TrackLoadedRunnable(this, item, metadata));
    }
  }

  final void expandPlaylist() {
    final Intent result = new Intent(
    		"com.acmeapps.mp3dangdut.koplomonata.Audio99622.PlaylistManager.action.EXPAND",
        null, getApplicationContext(),
        Audio99622_PlaylistManager.class);

    // The playlist built here has no tracks. The manager fills it from the resource arrays passed
    // below and receives it through the static setter.
    final Playlist _playlist = new PlaylistBuilder(this)
        .setId("Audio99622/playlist_540117_574534_99622")
        .setSource(ExpandMode.AUTOMATIC).setMode(getPlaylistMode())
        .setRepeat(getRepeatMode()).setOwner(this.getClass().getName())
        .build();

    if (_playlist != null) {

      // Setting the static playlist before startService lets the manager find it when its command
      // runs.
      Audio99622_PlaylistManager.setCurrentPlaylist(_playlist);

      result.putExtra(
          "com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio99622_track_files);
      result.putExtra(
          "com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audio99622_track_titles);
      result.putExtra(
          "com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio99622_track_descriptions);
      result.putExtra(
          "com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio99622_track_types);

      result.putExtra(Audio99622_PlaylistManager.EXTRA_FILENAME,
          "Audio99622_playlist.json");
      // The manager saves after expanding. The spinner started below is hidden on
      // PLAYLIST_EXPANDED or ERROR_EXPANDING.
      result.putExtra(
          "com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(result);
      showRefreshSpinner();
    } else {
      // If no playlist could be built, the current list is shown again.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      refreshList(getListView());
    }
  }

  /**
   * The callers shown pass a set playlist: onStop checks for null, and the load branch has just
   * assigned it.
   */
  final void savePlaylist() {
	  final Intent result = new Intent(
			  "com.acmeapps.mp3dangdut.koplomonata.Audio99622.PlaylistManager.action.SAVE",
          null, this,
          Audio99622_PlaylistManager.class);
	  result.putExtra(Audio99622_PlaylistManager.EXTRA_FILENAME,
        "Audio99622_playlist.json");
    // The playlist must be handed over before the service starts so the service can find it.
    Audio99622_PlaylistManager.setCurrentPlaylist(playlist);
    startService(result);
  }

  final void setTrackTitle(final String infoText) {
      // statusText is kept so the title survives recreation.
      statusText = infoText;
      if (trackTitle == null) {
        // The view is found lazily, so a title set before the transport bar exists is only stored.
        trackTitle = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitle != null) {
        trackTitle.setText(infoText);
      }
    }

   private void saveListState() {
      // Called from onPause and before a manual refresh; refreshList reads listIndex and listTop
      // back.
      final int index = getListView().getFirstVisiblePosition();
      // getChildAt(0) is the first visible row, or null for an empty list, which saves a top of 0.
      View view = getListView().getChildAt(0);
      // Example: index 5 with top -12 means row 5 scrolled 12 pixels above the list top.
      final int top = (view == null) ? 0 : view.getTop();
      final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          editor.putInt("listTop", top);

          if (playlist != null) {
            editor.putString("playerState", playlist.getState()
                .name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes before it returns, so a refreshList that follows reads these values.
          editor.commit();
        }
      }
    }

   final void updateSeekBar() {
      // The seek bar is looked up again on every call because onStop drops the reference.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
        // Enabled only while the service is playing this playlist.
        if (audioService != null && isPlayingPlaylist()) {
          seekBar.setEnabled(true);
          if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (trackTitle == null) {
              setTrackTitle(audioService.getTrackName());
            }
            final int seekPos = audioService.getPosition();
            // -1 is shown as 0:00, and the same applies to the duration below.
            if (seekPos != -1) {
              seekBar.setProgress(seekPos);
              setCurrentTime(TimeFormatter.format(seekPos));
            } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
            final int duration = audioService.getDuration();
            if (duration != -1) {
              setTotalTime(TimeFormatter.format(duration));
            } else {
              setTotalTime("0:00");
            }
            // progressUpdater is posted after 1000 ms while playing.
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000L);
            }
          } else {
            seekBar.setProgress(0);
          }
          // A new listener is attached on each call, replacing the previous one.
          seekBar.setOnSeekBarChangeListener(new Audio99622SeekBarListener(this));
          // The buttons follow the service's isPlaying, so a paused track shows play.
          updatePlayButtons(audioService.isPlaying());
        } else {
          // A disabled bar ignores drags while the service is unbound or on another list.
          seekBar.setEnabled(false);
        }
      }
    }

  /**
   * Gates the receivers, the seek bar and the pause button. It returns false whenever the service
   * or the playlist is null.
   */
  final boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * For example, a stored "SHUFFLE" returns SHUFFLE, and nothing stored returns SEQUENTIAL.
   */
  final PlayMode getPlaylistMode() {
    PlayMode playMode = null;
    final SharedPreferences prefs = getSharedPreferences(
        "com.ixderio.mp3dangdut.koplomonata.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      // Same rules as getRepeatMode: the stored name wins, and an unknown name makes valueOf
      // throw.
      playMode = PlayMode.valueOf(prefs.getString(
          "PLAYLIST_MODE", PlayMode.SEQUENTIAL.name()));
    }
    if (playMode == null) {
      if (playlist != null) {
        playMode = playlist.getMode();
      } else if (audioService != null) {
        playMode = audioService.getPlayMode();
      } else {
        playMode = PlayMode.SEQUENTIAL;
      }
    }
    return playMode;
  }

  private void showRefreshSpinner() {
      // Without the menu item the request is remembered for onCreateOptionsMenu.
      if (refreshMenuItem != null) {
         // The item's icon gives way to the indeterminate progress layout until hideRefreshSpinner
         // sets a null action view.
         refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         refreshing = false;
      } else {
        refreshing = true;
      }
    }

   final void hideRefreshSpinner() {
      if (refreshMenuItem != null) {
        refreshMenuItem.setActionView(null);
      }
      // refreshing is cleared even with no menu item, cancelling any request onCreateOptionsMenu
      // would replay.
      refreshing = false;
  }

  void updateShuffleIcon(final PlayMode playMode) {
    final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (playMode) {
      case SEQUENTIAL:
        shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;
      case SHUFFLE:
        shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        break;
      default:
    	  shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
      break;
      }
    }
  }

  // Shows the paused state of a service found paused on binding, as STATE_CHANGED Paused does.
  final void doResumePlayer() {
    updatePlayButtons(false);
    startProgressTicker();
  }

  // Runs the pending autoplay once the service is bound; refreshList consumes the flag.
  final void executeAutoPlay() {
    refreshList(getListView());
  }

  // Restarts the cache pass over the playlist; a pass still running is cancelled first.
  final void notifyCacheChanged() {
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
    }
    cacheUpdateTask = new Audio99622CacheUpdateTask();
    cacheUpdateTask.activity = this;
    cacheUpdateTask.execute();
  }

  // Blanks every track info field.
  static void resetTrackInfo(final Audio99622 activity) {
    // Unlike setTrackInfo, this also blanks the title, so dialog 2 then shows the no-title
    // placeholder.
    activity.trackInfoTitle = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoArtist = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = "";
    activity.trackInfoUrl = "";
  }

  // Ends the track info request: the task and its pending item are dropped.
  static void clearTrackInfoDialog(final Audio99622 activity) {
    // The same effect as the start of postTrackInfo, without posting anything.
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
  }

  // Nothing to do: onPrepareDialog fills dialog 2 from the fields when showDialog(2) follows.
  static void updateTrackInfoText(final Audio99622 activity) {
  }

  // The cache service is usable only while bound.
  static void onCacheDisconnected(final Audio99622 activity) {
    // Later menu actions then fall back to intents, or do nothing for cancel and rewind of the
    // cached position.
    activity.audioCacheService = null;
  }

}
