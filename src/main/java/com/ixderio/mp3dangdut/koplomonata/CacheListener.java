/*
 * Callback from the cache map, called per URI with the new state.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Told by the cache map when an entry's state really changes.
 */
interface CacheListener {
	void onStatusChanged(String uri, CacheState state);
}
