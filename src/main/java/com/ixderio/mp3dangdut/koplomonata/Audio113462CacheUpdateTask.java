/*
 * Runs on a background thread to walk the activity's playlist and bring each entry's record in the
 * cache service into line with the network settings and the player's current item. If any record
 * changed, it refreshes the list on the UI thread. doInBackground reads the activity's playlist,
 * audioCacheService and audioService fields. The activity field is read without a null check and
 * no constructor sets it, so it has to be assigned before execute. The Boolean it returns tells
 * onPostExecute whether to call notifyDataSetChanged.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio113462CacheUpdateTask extends AsyncTask {
    Audio113462 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] items) {
        boolean changed;
        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean mobileNetworkAllowed = NetworkState.isMobileAllowed();
            boolean wifiNetworkAllowed = NetworkState.isWifiAllowed();
            if (this.activity.audioService != null) {
                // inPlaylist is true only when the activity shows the same playlist the player
                // holds. When it is false, audioItem comes from AudioItem.empty() rather than from
                // the player's current item.
                boolean inPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                AudioItem audioItem = inPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.activity.playlist.size();
                changed = false;
                // The loop checks isCancelled before each item. A cancelled run keeps whatever
                // changed was set to so far, but onPostExecute then skips the refresh.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isSameAs = item.isSameItem(audioItem);
                        if (this.activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                            // A caching item has its flag cleared unless mobile data is allowed and
                            // the item is still cached. For example, a cached item with mobile data
                            // not allowed is still cleared.
                            if (cacheItem.isCaching() && (!mobileNetworkAllowed || !this.activity.isCached(key))) {
                                this.activity.audioCacheService.setItemFlag(key, false);
                                changed = true;
                            }
                            CacheState status = cacheItem.getState();
                            // A queued item starts downloading only when wifi is allowed, only if
                            // cacheable, and only if not cached yet.
                            if (wifiNetworkAllowed && status == CacheState.QUEUED) {
                                if (item.isCacheable() && !this.activity.audioCacheService.isCached(key)) {
                                    this.activity.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                // An item marked PLAYING or STREAMING is reset to STOPPED unless
                                // it is the player's current item in this same playlist. For
                                // example, with status PLAYING, inPlaylist true and isSameAs
                                // false, it becomes STOPPED. Because this condition is the
                                // opposite of the one below, an item is never stopped and then set
                                // playing in the same pass.
                                if (!inPlaylist || !isSameAs) {
                                    this.activity.audioCacheService.setItemStatus(key, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The player's current item gets its status from the live player. Playing
                        // and streaming gives STREAMING, playing without streaming gives PLAYING,
                        // and paused gives PAUSED. Any other state leaves the status untouched and
                        // does not count as a change. This runs whether or not hasItem was true
                        // for the key.
                        if (inPlaylist && isSameAs) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setItemStatus(key, CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(key, CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setItemStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no player connected, only the caching flag is cleared, under the same
                // mobile-data rule as above. Statuses and downloads are left alone.
                int size = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (this.activity.audioCacheService.hasItem(key)
                                && this.activity.audioCacheService.getItem(key).isCaching()
                                && (!mobileNetworkAllowed || !this.activity.isCached(key))) {
                            this.activity.audioCacheService.setItemFlag(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // Without a playlist or a cache service nothing is examined, and no refresh follows.
            changed = false;
        }
        // The boolean is autoboxed to the Boolean that onPostExecute casts back.
        return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The refresh is skipped when the task was cancelled or nothing changed. A missing adapter
        // is tolerated.
        if (!isCancelled() && changed) {
            BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
