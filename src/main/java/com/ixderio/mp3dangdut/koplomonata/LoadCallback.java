/*
 * Does the same relay as CacheChangeListener, broadcast first and then the service's listener, but
 * reaches the service through the receiver's field at each call, so it follows whatever service
 * that field holds at the time.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Listener on a map that was just loaded: forwards state changes like CacheChangeListener, reaching
 * the service through the loader receiver.
 */
final class LoadCallback implements CacheListener {
	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	LoadCallback(final AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(final String uri, final CacheState state) {
		this.receiver.service.broadcastStatusChange(uri, state);
		if (this.receiver.service.listener != null) this.receiver.service.listener.onStatusChanged(uri, state);
	}
}
