package com.ixderio.mp3dangdut.koplomonata;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs every intent one at a time on a single worker thread. Status lives both in a field and in
 * private shared preferences, so the static checks below can read it without an instance.
 */
public class Audio113462_PlaylistManager extends IntentService {

    /** Preferences file name for playlist manager. */
    private static final String PLAYLIST_MANAGER_PREFERENCES_FILENAME = "com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager";

    /** Current playlist. */
    private static Playlist currentPlaylist;

    /** Save or load task coordinator. */
    private volatile PlaylistFileTask loader;

    /** Expander task coordinator. */
    private volatile PlaylistBuilder builder;

    /** Is the playlist manager cancelled? */
    private volatile boolean cancelled;

    /** Playlist manager status. */
    private volatile CacheError status = CacheError.UNKNOWN;

    /** Actions that this intent service responds to. */
    private static final String
        ACTION_EXPAND       = "com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.action.EXPAND",
        ACTION_LOAD         = "com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.action.LOAD",
        ACTION_SAVE         = "com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.action.SAVE",
        ACTION_CANCEL       = "com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.action.CANCEL";

    /** 
     * Broadcast actions.
     * PLAYLIST_LOADED: successful loading of playlist from file.
     * PLAYLIST_NOT_LOADED: failure to load playlist from file.
     * PLAYLIST_EXPANDED: successful expansion of data resources into playlist.
     * PLAYLIST_SAVED: successful saving of playlist to file.
     * ERROR: failure or cancellation of an operation.
     */
    public static final String
        BROADCAST_PLAYLIST_LOADED       = "com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED   = "com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED     = "com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED        = "com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR                 = "com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.broadcast.ERROR";

    /** 
     * Parameter name constants for intentService.
     * FILENAME: filename for caching / loading playlist.
     * FILES_RES_ID: resource id for track files array.
     * TITLES_RES_ID: resource id for track titles array.
     * TRACK_TYPES_RES_ID: resource id for track types array.
     * MAX_AGE_MILLISECONDS: maximum age of playlist file (in milliseconds) before it is stale.
     * SAVE_AFTER_EXPANDING: do we want to save the playlist to file after expanding it?
     */
    public static final String
        PARAM_DESCRIPTIONS_RES_ID   = "com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        PARAM_FILENAME              = "com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.FILENAME",
        PARAM_FILES_RES_ID          = "com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.FILES_RES_ID",
        PARAM_TITLES_RES_ID         = "com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.TITLES_RES_ID",
        PARAM_TRACK_TYPES_RES_ID    = "com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        PARAM_MAX_AGE_MILLISECONDS  = "com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.MAX_AGE_MILLISECS",
        PARAM_SAVE_AFTER_EXPANDING  = "com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        PARAM_PLAYLIST_ID           = "com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.PLAYLIST_ID",
        PARAM_STATUS                = "com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.STATUS";

    /** Default life span of playlist in the cache. Playlists are deemed stale after 24 hours. */
    public final static long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

    /**
     * Initializer.
     */
    public Audio113462_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio113462_PlaylistManager");
    }

    /**
     * Get current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load playlist file.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {

        // Playlist to return.
        Playlist playlist = null;

        // Instantiate the loader.
        loader = new PlaylistFileTask();
        if (loader == null) {
            return null;
        }

        try {

            // Time now for use in calculating age of last update.
            long timeNow = System.currentTimeMillis();

            // Load from file.
            loader.load(this, filename);
            // If the loader reports cancelled or failed, the status becomes ERROR_LOADING; the
            // caller turns a cancel into CANCELLED_LOADING. The caller then sees a null playlist.
            if ((!loader.isCancelled() && !loader.isFailed())) {

                // Last updated time.
                long lastUpdatedTime = loader.lastUpdated;
                // Age is measured from a time taken before the load started. Example: timeNow
                // 1,000,000,000 and lastUpdated 999,000,000 give an age of 1,000,000 ms. That is
                // under the default 86,400,000 (24 h), so the file is fresh. A maxAge of zero or
                // less turns the staleness check off. A negative age, meaning a file stamped in
                // the future, counts as stale.
                long age = timeNow - lastUpdatedTime;

                // Stale if age of playlist is older than max age.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(CacheError.STALE);	
                } else {
                    // The playlist is read only when the file is fresh. A stale file leaves the
                    // result null, and the caller reports STALE through PLAYLIST_NOT_LOADED.
                    playlist = loader.getPlaylist(this);
                    setStatus(CacheError.FRESH);
                }
            } else {
                setStatus(CacheError.ERROR_LOADING);
            }

        } catch (FileNotFoundException fnf) {
            // This is not an error state, because it may be that no cache file has been
            //  saved before.
            setStatus(CacheError.NOT_FOUND);
        } catch (IOException ioe) {
            // This may be a serious error.
            ioe.printStackTrace();
            // Any IOException other than FileNotFoundException ends up here.
            setStatus(CacheError.ERROR_LOADING);
        }

        // Null means stale, not found, failed, cancelled or error. The status set above tells
        // which one.
        return playlist;
    }

    /**
     * Read status.
     */
    static CacheError readStatus(ContextWrapper ctx) {

        // Status.
        CacheError status = CacheError.UNKNOWN;

        // Get preferences or shared preferences.
        SharedPreferences prefs = null;
        // Reads the same private preferences file that setStatus writes, so any context in the
        // process sees the latest status.
        prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, 
                Context.MODE_PRIVATE);

        // Get status if available.
        if (prefs != null) {
            // The stored text is always a CacheError constant name, because only setStatus writes
            // it. If the key is absent, the result is UNKNOWN.
            if (prefs.contains("STATUS")) {
                status = CacheError.valueOf(prefs.getString("STATUS", 
                            CacheError.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Setter for the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This is static, so the value is shared with callers and with every instance of this
        // service in the process.
        currentPlaylist = playlist;
    }

    /**
     * Save playlist to file.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Only save if playlist is not null and filename is neither null nor an empty string.
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Update status.
            setStatus(CacheError.SAVING);

            // Instantiate the loader.
            loader = new PlaylistFileTask(playlist);
            if (loader == null) {
                return;
            }

            try {

                // On success the status becomes SAVED, a broadcast is sent, and the method returns
                // before reaching the error tail below.
                loader.save(this, filename);
                setStatus(CacheError.SAVED);

                // Send broadcast message about successful save operation.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                // File name.
                i.putExtra(PARAM_FILENAME, filename);

                // Send broadcast.
                sendBroadcast(i);

                // Return.
                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // If we get here then we have an error saving.
        setStatus(CacheError.ERROR_SAVING);
        // Reached when the playlist is null, the filename is null or empty, or the save threw. A
        // null filename is left out of the broadcast.
        broadcastError(filename, null);
    }

    /**
     * Set status.
     */
    private void setStatus(CacheError status) {

        // Set status.
        this.status = status;

        // Get preferences or shared preferences.
        SharedPreferences prefs = null;
        // The field is set first, so a broadcast built right after this call carries the new
        // status.
        prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value once this method returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error message.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        // Carries the status set just before the call, so receivers can tell cancellation from
        // failure.
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Status.
        i.putExtra(PARAM_STATUS, status.name());

        // If filename is not null.
        if (filename != null) {
            i.putExtra(PARAM_FILENAME, filename);
        }

        // If playlist id is not null.
        if (playlistId != null) {
            i.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }

        // Send broadcast.
        sendBroadcast(i);
    }

    /**
     * Is the playlist manager expanding?
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the persisted value rather than the field, so it works from any context without a
        // running service.
        return readStatus(ctx) == CacheError.EXPANDING;
    }

    /**
     * Is the playlist manager loading or expanding?
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        CacheError status = readStatus(ctx);
        return (status == CacheError.LOADING || status == CacheError.EXPANDING);
    }

    /**
     * Is the playlist manager saving or expanding?
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        CacheError status = readStatus(ctx);
        return (status == CacheError.SAVING || status == CacheError.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        PlaylistBuilder.init(this);
    }


    @Override
    public void onDestroy() {

        // Cancel loader task if it is currently running.
        if (status != CacheError.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // A running or pending save is never cancelled here, because this branch is skipped
            // while the status is SAVING. Cancelling works by setting the task's state field
            // directly.
            loader.state = TaskState.CANCELLED;
        }

        // Cancel the builder task if it is currently running.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD
            if (ACTION_LOAD.equals(action)) {

                // Update status.
                setStatus(CacheError.LOADING);

                // Once the filename for loading has been specified, we need to check if 
                //  loading state file exists. If so, we need to load the last updated 
                //  time. If the file is younger than the specified maximum age, we can 
                //  load it. Otherwise, no need to load it.

                // Filename for loading playlist.
                final String filename = intent.getStringExtra(PARAM_FILENAME);

                // Maximum age of playlist file (in milliseconds) before it is stale.
                final long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECONDS, 
                        DEFAULT_MAX_AGE);

                // Don't attempt to load from invalid filename.
                if (filename == null || "".equals(filename)) {
                    // Rejected before any file access. The error broadcast goes out without a
                    // filename extra when the filename is null.
                    setStatus(CacheError.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Playlist.
                Playlist playlist = loadPlaylistFile(filename, maxAge);

                // Check for cancellation.
                if (cancelled || loader != null && loader.isCancelled() || 
                        builder != null && builder.isCancelled()) {
                    // If cancelled whilst loading, send error broadcast.
                    setStatus(CacheError.CANCELLED_LOADING);
                    // Cancellation is checked before the playlist. A playlist loaded before the
                    // cancel is dropped, and the current playlist is left unchanged.
                    broadcastError(filename, null);
                } else if (playlist != null) {

                    // Load playlist.
                    if (playlist != null) {

                        // Broadcast creation of playlist.
                        Intent i = new Intent();
                        // The current playlist is replaced only on a fresh, uncancelled load,
                        // before receivers are told.
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set current playlist.
                        currentPlaylist = playlist;

                        // Extras.
                        i.putExtra(PARAM_FILENAME, filename);

                        // Send broadcast.
                        sendBroadcast(i);
                    }
                } else {

                    // Failed to load playlist. Send broadcast message about that.
                    Intent i = new Intent();
                    // The status extra says why: STALE, NOT_FOUND or ERROR_LOADING.
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Status.
                    i.putExtra(PARAM_STATUS, status.name());

                    // File name.
                    i.putExtra(PARAM_FILENAME, filename);

                    // Send broadcast.
                    sendBroadcast(i);
                }

            // EXPAND
            } else if (ACTION_EXPAND.equals(action)) {

                // Update status.
                setStatus(CacheError.EXPANDING);

                // Current playlist.
                Playlist playlist = currentPlaylist;

                // Nothing to expand without a current playlist.
                if (playlist == null) {
                    // EXPAND needs a playlist set earlier by LOAD or setCurrentPlaylist.
                    setStatus(CacheError.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken before building, so error broadcasts can name the playlist even
                // when the build gives nothing.
                String playlistId = playlist.getId();

                // Resource IDs for playlist.
                int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);  
                // All four ids are needed. A missing extra leaves 0, and getStringArray rejects
                // that with Resources.NotFoundException.
                int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);  
                int descrResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);  
                int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);  

                // Filename for loading or saving.
                final String filename = intent.getStringExtra(PARAM_FILENAME);

                // Do we need to save the file after we've expanded it?
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        PARAM_SAVE_AFTER_EXPANDING, false);

                // Create a new playlist from the resources provided. Attempt to obtain resources.
                Resources res = null;

                // Playlist expanded?
                boolean expanded = false;

                // Currently cached playlist that was expanded.
                Playlist expandedPlaylist = null;

                // Check for cancellation.
                if (cancelled) {
                    // If playlist has been cancelled, send error broadcast.
                    setStatus(CacheError.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    return;
                } else if ((res = getResources()) != null) {
                    // Stored in the field so that a CANCEL arriving through onStartCommand, or
                    // onDestroy, can reach it during the build.
                    builder = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                    if (builder != null) {
                        // The playlist's existing tracks are passed to the builder before the
                        // tracks from these arrays.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descrResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Expand playlist.
                        expandedPlaylist = builder.withDescription(playlist.getDescription()).with(playlist.getAuthor()).with(
                                playlist.getImage()).with(playlist.getTracks()).withTracks(files, titles, descriptions, 
                                    trackTypes).build();
                        // Marks only that build() returned. A null result is handled below as an
                        // expansion error.
                        expanded = true;
                    }
                }

                // Check to see if cancelled whilst building.
                if (builder != null && builder.isCancelled()) {
                    // A cancel during the build wins over a result the build has already returned.
                    setStatus(CacheError.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (!expanded || expandedPlaylist == null) {

                    // If there is an error, send error broadcast.
                    setStatus(CacheError.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(CacheError.EXPANDED);

                    // If we have a cached playlist, let clients know.
                    if (expandedPlaylist != null) {

                        // Broadcast creation of playlist.
                        Intent i = new Intent();
                        // The current playlist is swapped before sending, so receivers calling
                        // getCurrentPlaylist get the expanded one.
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set current playlist.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.getId());

                        // Send broadcast.
                        sendBroadcast(i);
                    }

                    // Save if required.
                    if (saveAfterExpanding) {
                        // A null filename passes the check above. savePlaylist then reports
                        // ERROR_SAVING after EXPANDED was already broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }

            // SAVE
            } else if (ACTION_SAVE.equals(action)) {

                // Update status.
                setStatus(CacheError.SAVING);
                // With no current playlist, or no filename, this ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));

            // CANCEL
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread as soon as the intent arrives, so it reaches a task already
            // running on the worker. The flag is never cleared for the life of this instance.
            cancelled = true;
            if (loader != null) {
                loader.state = TaskState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // stopSelf() with no start id stops the service even when other intents are still
            // queued.
            stopSelf();
        }

        // Queues the intent for the worker. A CANCEL intent is queued too and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
