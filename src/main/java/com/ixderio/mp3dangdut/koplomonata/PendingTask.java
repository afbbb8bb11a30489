/*
 * Declares the cache operations keyed by URI: per-entry path, name, state, int and flag, plus the
 * cache directory, fresh file paths and one change listener. The service and the map share this
 * contract, so the service can forward each call unchanged.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * The cache calls, served by AudioCacheMap and delegated to it by AudioCacheService. Setters create
 * a missing entry; getters answer "", NONE, an empty item or false for one.
 */
interface PendingTask {
	/**
	 * True when an entry exists and its flag is set, i.e. a download is recorded.
	 */
	boolean isCached(String uri);

	boolean hasItem(String uri);

	CacheItem getItem(String uri);

	String getItemPath(String uri);

	void setItemPath(String uri, String path);

	String getItemName(String uri);

	CacheState getItemStatus(String uri);

	void setItemStatus(String uri, CacheState status);

	/**
	 * Sets the entry's int and its state in a single call.
	 */
	void setItemStatusAt(String uri, int value, CacheState status);

	void setItemInt(String uri, int value);

	void setItemFlag(String uri, boolean flag);

	/**
	 * The cache directory.
	 */
	String getCachePath();

	/**
	 * A new unique file path under the cache directory.
	 */
	String newItemPath(String uri);

	void setListener(CacheListener listener);
}
