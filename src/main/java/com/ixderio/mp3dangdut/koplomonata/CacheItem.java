/*
 * A plain mutable record for one cache entry (path, state, download flag and an int), with one
 * shared empty instance for lookups that miss.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * One cache entry, keyed by its URI in AudioCacheMap.
 */
final class CacheItem {
	/**
	 * Shared answer for a missing entry: state NONE, flag false.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * Path of the cached file; empty when none was assigned.
	 */
	String path = "";
	/**
	 * Starts at NONE, so a new entry matches what the empty item reports.
	 */
	CacheState state = CacheState.NONE;
	/**
	 * Set when a download is recorded.
	 */
	boolean caching;
	/**
	 * The integer kept for the entry (the rewind menu resets it to 0).
	 */
	int value;

	/**
	 * Always the same instance, so callers must not write to it, or every missing-entry lookup
	 * would see the change.
	 */
	static CacheItem empty() {
		return EMPTY;
	}

	boolean isCaching() {
		return this.caching;
	}

	CacheState getState() {
		return this.state;
	}
}
