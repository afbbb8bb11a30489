/*
 * Lists the states a cache entry can hold, covering download and playback stages.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * State of one cache entry. Its name() goes out in the STATUS_CHANGE broadcast.
 */
enum CacheState {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
