/*
 * Typed binder that hands bound clients the AudioCacheService instance through ServiceBinder.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Binder returned by AudioCacheService.onBind.
 */
final class AudioCacheServiceBinder extends ServiceBinder<AudioCacheService> {
	AudioCacheServiceBinder(final AudioCacheService service) {
		super(service);
	}
}
