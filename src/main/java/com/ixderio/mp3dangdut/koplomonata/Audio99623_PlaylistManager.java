/*
 * Processes load, expand and save requests for a single playlist as queued intents on the
 * IntentService worker thread and announces each result by broadcast. A static field holds the
 * shared playlist: a successful load or expand replaces it, while expand and save read it. Callers
 * must therefore load or call setCurrentPlaylist first. Every step commits a status to a field and
 * to private preferences, which the static helpers read through any context. A cancel is handled
 * at once in onStartCommand by setting volatile flags, and the worker tests those flags after a
 * load or build.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The LOAD, EXPAND and SAVE actions run in onHandleIntent; CANCEL is handled when it arrives, in
 * onStartCommand.
 */
public class Audio99623_PlaylistManager extends IntentService {
    /**
     * The stored status lives in this preferences file under KEY_STATUS; readStatus and setStatus
     * both depend on this name.
     */
    public static final String PREFS_FILE_NAME = "com.acmeapps.mp3dangdut.koplomonata.Audio99623.PlaylistManager";
    /**
     * Action strings of outgoing broadcasts, each sent with the default category; receivers must
     * match them exactly.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.acmeapps.mp3dangdut.koplomonata.Audio99623.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.acmeapps.mp3dangdut.koplomonata.Audio99623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.acmeapps.mp3dangdut.koplomonata.Audio99623.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.acmeapps.mp3dangdut.koplomonata.Audio99623.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.acmeapps.mp3dangdut.koplomonata.Audio99623.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The incoming FILENAME extra is read with a literal equal to this key, so both strings must
     * change together.
     */
    public static final String EXTRA_FILENAME = "com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.STATUS";
    public static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it is shared with the static accessors and survives the service instance; the
     * worker thread and setCurrentPlaylist callers both write it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread writes these in onStartCommand while the worker thread
     * reads them in onHandleIntent.
     */
    private volatile boolean cancelled;
    private volatile PlaylistFileTask loader;
    private volatile PlaylistBuilder expander;
    /**
     * Both broadcast paths send this value's name, so each step updates it before broadcasting.
     */
    private volatile CacheError status = CacheError.UNKNOWN;
    public Audio99623_PlaylistManager() {
        // IntentService uses this string as its worker thread's name.
        super("Audio99623_PlaylistManager");
    }
    static Playlist getCurrentPlaylist() {
        return Audio99623_PlaylistManager.currentPlaylist;
    }
    /**
     * Returns the playlist only if loading succeeds and the cache is within maxAgeMillis;
     * otherwise it returns null. Age is measured from the loader's lastUpdated to the time read
     * just before load, and any limit of zero or less disables the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new PlaylistFileTask();
        if (this.loader != null) {
            try {
                final long timestamp = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the loader reports cancelled or failed without throwing, no status is set
                // here, so LOADING from the caller remains, and null is returned.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    final long elapsedSinceLastCache = timestamp - this.loader.lastUpdated;
                    // With a one-day limit of 86,400,000 ms, an elapsed 3,600,000 ms gives FRESH
                    // and 100,000,000 ms gives STALE. A lastUpdated later than the clock reading
                    // makes elapsed negative, which is STALE unless the limit is off.
                    if (maxAgeMillis <= 0L || (elapsedSinceLastCache >= 0L && elapsedSinceLastCache <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(CacheError.FRESH);
                    }
                    else {
                        this.setStatus(CacheError.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                this.setStatus(CacheError.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(CacheError.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Returns UNKNOWN when no status was ever committed. valueOf throws IllegalArgumentException
     * for stored text that matches no CacheError constant.
     */
    static CacheError readStatus(final ContextWrapper contextWrapper) {
        CacheError status = CacheError.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio99623_PlaylistManager.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio99623_PlaylistManager.KEY_STATUS)) {
            status = CacheError.valueOf(prefs.getString(Audio99623_PlaylistManager.KEY_STATUS, CacheError.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Supplies the playlist for later EXPAND or SAVE requests without going through LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio99623_PlaylistManager.currentPlaylist = playlist;
    }
    /**
     * Saves through a fresh PlaylistFileTask that replaces loader, so onDestroy sees the save
     * task. Success returns early after SAVED; a null playlist, a null or empty filename, or an
     * IOException reaches ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Repeated here because EXPAND calls this method directly; onDestroy checks for SAVING
            // before touching the loader.
            this.setStatus(CacheError.SAVING);
            this.loader = new PlaylistFileTask(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(CacheError.SAVED);
                    final Intent broadcastPlaylistSaved = new Intent();
                    broadcastPlaylistSaved.setAction(Audio99623_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastPlaylistSaved.addCategory("android.intent.category.DEFAULT");
                    broadcastPlaylistSaved.putExtra(Audio99623_PlaylistManager.EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcastPlaylistSaved);
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        this.setStatus(CacheError.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    /**
     * commit is synchronous, so readStatus elsewhere sees the new status as soon as this returns.
     */
    private void setStatus(final CacheError status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(Audio99623_PlaylistManager.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio99623_PlaylistManager.KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * The status extra comes from the field, so the status must be set before this call; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastError = new Intent();
        broadcastError.setAction(Audio99623_PlaylistManager.BROADCAST_ERROR);
        broadcastError.addCategory("android.intent.category.DEFAULT");
        broadcastError.putExtra(Audio99623_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastError.putExtra(Audio99623_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastError.putExtra(Audio99623_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcastError);
    }
    /**
     * These helpers query the committed status, not a running instance, so a status left at
     * LOADING or EXPANDING keeps reporting busy until the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return Audio99623_PlaylistManager.readStatus(contextWrapper) == CacheError.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final CacheError status = Audio99623_PlaylistManager.readStatus(contextWrapper);
        return status == CacheError.LOADING || status == CacheError.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final CacheError status = Audio99623_PlaylistManager.readStatus(contextWrapper);
        return status == CacheError.SAVING || status == CacheError.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so this setup precedes every request.
        PlaylistBuilder.init(this);
    }
    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING, so a save in progress keeps its
        // state; a pending or running expander is always cancelled.
        if (this.status != CacheError.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = TaskState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.acmeapps.mp3dangdut.koplomonata.Audio99623.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so that isLoadingOrExpanding reports busy during the load.
                this.setStatus(CacheError.LOADING);
                final String filename = intent.getStringExtra("com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; zero or a negative value turns the age
                // check off.
                final long maxAgeMillis = intent.getLongExtra("com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // The cancel flags are checked after the load, since onStartCommand may set
                    // them while it runs; a cancel discards any loaded playlist.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(CacheError.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastPlaylistLoaded = new Intent();
                            broadcastPlaylistLoaded.setAction(Audio99623_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastPlaylistLoaded.addCategory("android.intent.category.DEFAULT");
                            // The playlist is stored before the broadcast, so receivers reading
                            // getCurrentPlaylist see it.
                            Audio99623_PlaylistManager.currentPlaylist = playlist;
                            broadcastPlaylistLoaded.putExtra(Audio99623_PlaylistManager.EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcastPlaylistLoaded);
                        }
                    }
                    else {
                        // The status extra tells receivers why nothing loaded, for example STALE
                        // or NOT_FOUND.
                        Intent broadcastPlaylistNotLoaded = new Intent();
                        broadcastPlaylistNotLoaded.setAction(Audio99623_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastPlaylistNotLoaded.addCategory("android.intent.category.DEFAULT");
                        broadcastPlaylistNotLoaded.putExtra(Audio99623_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastPlaylistNotLoaded.putExtra(Audio99623_PlaylistManager.EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastPlaylistNotLoaded);
                    }
                }
                else {
                    // A null or empty filename skips loading and reports ERROR_LOADING.
                    this.setStatus(CacheError.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.acmeapps.mp3dangdut.koplomonata.Audio99623.PlaylistManager.action.EXPAND".equals(action)) {
                // Set before any work so that isExpanding reports busy.
                this.setStatus(CacheError.EXPANDING);
                final Playlist basePlaylist = Audio99623_PlaylistManager.currentPlaylist;
                // With no current playlist, expansion fails at once with ERROR_EXPANDING and no
                // id.
                if (basePlaylist != null) {
                    final String id = basePlaylist.getId();
                    // A missing id extra stays 0, and getStringArray throws
                    // Resources.NotFoundException for an id naming no array; that exception leaves
                    // onHandleIntent.
                    final int filesResId = intent.getIntExtra("com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test, so saving may be requested and then
                    // ends at ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before building skips the build; the checks below
                    // still run with no expanded playlist.
                    if (this.cancelled) {
                        this.setStatus(CacheError.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.getId());
                    }
                    else if (basePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder is stored in expander before build, so onStartCommand or
                            // onDestroy can cancel it mid-build.
                            this.expander = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getTitle());
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The base description, tracks, attributes and settings are copied
                                // in first, then the resource arrays are added through withTracks.
                                expandedPlaylist = this.expander.withDescription(basePlaylist.getDescription()).with(basePlaylist.getTracks()).with(basePlaylist.getAttributes()).with(basePlaylist.getSettings()).withTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes before the result, so a playlist built after a cancel
                    // is dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(CacheError.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(CacheError.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcastPlaylistExpanded = new Intent();
                            broadcastPlaylistExpanded.setAction(Audio99623_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastPlaylistExpanded.addCategory("android.intent.category.DEFAULT");
                            // Replaced before sending, so receivers get the expanded playlist from
                            // getCurrentPlaylist.
                            Audio99623_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastPlaylistExpanded.putExtra(Audio99623_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            this.sendBroadcast(broadcastPlaylistExpanded);
                        }
                        // The save follows the EXPANDED broadcast, so receivers always get
                        // EXPANDED first.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(CacheError.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                }
                else {
                    this.setStatus(CacheError.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.acmeapps.mp3dangdut.koplomonata.Audio99623.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(CacheError.SAVING);
                // Saves the static playlist as it is now; with none stored, the result is
                // ERROR_SAVING.
                this.savePlaylist(Audio99623_PlaylistManager.currentPlaylist, intent.getStringExtra("com.acmeapps.mp3dangdut.koplomonata.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.acmeapps.mp3dangdut.koplomonata.Audio99623.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so CANCEL acts
        // without waiting behind the current job; super still queues it, and onHandleIntent
        // ignores it.
        if (intent != null && "com.acmeapps.mp3dangdut.koplomonata.Audio99623.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // With no start id, stopSelf stops the service even while other intents are still
            // queued.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
