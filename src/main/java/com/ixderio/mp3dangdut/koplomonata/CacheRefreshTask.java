/*
 * A background task that checks each playlist entry's cache record against the network settings
 * and the playback service, and refreshes the list view if any record changed. doInBackground
 * returns a Boolean dirty flag; onPostExecute casts it and calls notifyDataSetChanged on the list
 * adapter unless the task was cancelled. Before the player service binds, only caching flags are
 * checked. After that the task also starts downloads for queued entries, sets stale PLAYING or
 * STREAMING states to STOPPED and writes the current track's live state.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {

    /**
     * Holder activity.
     */
    Audio112689 activity;

    @Override
    protected final Object doInBackground(final Object[] params) {
        boolean cacheDirty = false;

        // Ensure instances are valid.
        if (this.activity.playlist == null || this.activity.cacheService ==
                null) {
            // Autoboxed to Boolean false, so onPostExecute does no refresh.
            return cacheDirty;
        }

        // Both settings are read once, so every entry in this pass sees the same network state.
        final boolean mobileNetworkAllowed = NetworkState.isMobileAllowed();
        final boolean wifiNetworkAllowed = NetworkState.isWifiAllowed();

        // Service may not be ready yet.
        if (this.activity.audioService == null) {
            final int playListSize = this.activity.playlist.size();
            // isCancelled is checked before each entry, so a cancel stops the loop between
            // entries, never in the middle of one.
            for (int i = 0; i < playListSize && !this.isCancelled(); i++) {
                final AudioItem playlistItem = this.activity.playlist.getItem(i);
                if (playlistItem != null) {
                    final String url = playlistItem.getUri();
                    if (this.activity.cacheService.hasItem(url)) {
                        final CacheItem ci =
                                this.activity.cacheService.getItem(url);
                        if (ci.isCaching()) {
                            // Verify the caching state of played items matches the network
                            // state.
                            if (!(mobileNetworkAllowed && this.activity.isCached(url))) {
                                // Caching stays on only when mobile is allowed and the activity
                                // still reports the URL as cached.
                                this.activity.cacheService.setItemFlag(url, false);
                                cacheDirty = true;
                            }
                        }
                    }
                }
            }

            if (!cacheDirty) {
                return false;
            }

            return true;
        }

        final Playlist currentPlaylist =
                this.activity.audioService.getPlaylist();
        // isPlaying here means the service holds this same playlist, not that audio is sounding;
        // the live audio state is asked of the service further down.
        final boolean isPlaying = this.activity.playlist.isSameAs(currentPlaylist);
        final AudioItem current;

        if (isPlaying) {
            current = this.activity.audioService
                    .getCurrentItem();
        } else {
            // With a different playlist in the service, current is AudioItem.empty() and isPlaying
            // is false, so the live-state step at the end of the loop is skipped for every entry.
            current = AudioItem.empty();
        }

        final int playlistSize = this.activity.playlist.size();

        for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
            final AudioItem playlistItem = this.activity.playlist.getItem(i);
            if (playlistItem == null) {
                continue;
            }

            final String url = playlistItem.getUri();
            // Computed once per entry and used twice: to stop stale playing states and to write
            // the current track's live state.
            final boolean isSameTrack = playlistItem.isSameItem(current);

            if (this.activity.cacheService.hasItem(url)) {
                final CacheItem ci =
                        this.activity.cacheService.getItem(url);
                // Verify the caching state of played items matches the network state.
                if (ci.isCaching()) {
                    if (!(mobileNetworkAllowed && this.activity.isCached(url))) {
                        this.activity.cacheService.setItemFlag(url, false);
                        cacheDirty = true;
                    }
                }

                // Start caching queued items when allowed.
                if (wifiNetworkAllowed && ci.getState() ==
                        CacheState.QUEUED) {
                    // A download starts only when wifi is allowed and the entry is QUEUED,
                    // cacheable and not yet cached.
                    if (playlistItem.isCacheable() && !this.activity.cacheService.isCached(url)) {
                        this.activity.cacheService
                                .startDownload(playlistItem.getUri(), false, false);
                    }
                } else if (ci.getState() == CacheState.PLAYING || ci.getState() ==
                        CacheState.STREAMING) {
                    // For example, if the service plays entry 2 of this list, entry 5 still marked
                    // STREAMING is set to STOPPED. If the service holds another list, every
                    // PLAYING or STREAMING entry is stopped.
                    if (!isPlaying || !isSameTrack) {
                        // Only the current track may show as playing.
                        this.activity.cacheService
                                .setItemStatus(url, CacheState.STOPPED);
                        cacheDirty = true;
                    }
                }
            }

            // This step runs whether or not the entry has a cache record. A playing service gives
            // STREAMING or PLAYING depending on isStreaming, a paused one gives PAUSED, and any
            // other state writes nothing.
            if (isSameTrack && isPlaying) {
                if (this.activity.audioService.isPlaying()) {
                    if (this.activity.audioService.isStreaming()) {
                        this.activity.cacheService.setItemStatus(url,
                                CacheState.STREAMING);
                        cacheDirty = true;
                    } else {
                        this.activity.cacheService.setItemStatus(url,
                                CacheState.PLAYING);
                        cacheDirty = true;
                    }
                } else if (this.activity.audioService.isPaused()) {
                    this.activity.cacheService.setItemStatus(url,
                            CacheState.PAUSED);
                    cacheDirty = true;
                }
            }
        }
        // The result is true only when a setter ran. startDownload alone does not mark the list
        // dirty.
        return cacheDirty;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
        // The cast holds because every return path of doInBackground gives a boxed boolean.
        final Boolean aResult = (Boolean) result;
        // If the task was cancelled, the list view is left as it is even when records changed.
        if (!this.isCancelled()) {
            if (aResult) {
                final BaseAdapter playlistAdapter = (BaseAdapter)
                        this.activity.getListAdapter();
                // There may be no adapter yet, in which case there is nothing to notify.
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
