/*
 * Relays each state change of a cache entry in a fixed order: first the service's broadcast, then
 * the service's listener field, which is read at each call and skipped when null.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * The service's listener on its cache map: each state change goes out as a STATUS_CHANGE broadcast
 * and to the listener set on the service, if any.
 */
final class CacheChangeListener implements CacheListener {
	private final AudioCacheService service;

	CacheChangeListener(final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(final String uri, final CacheState state) {
		this.service.broadcastStatusChange(uri, state);
		if (this.service.listener != null) this.service.listener.onStatusChanged(uri, state);
	}
}
