package com.ixderio.mp3dangdut.koplomonata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies loader results only when they match service.loadingFile, so results for an older request
 * are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ixderio.mp3dangdut.koplomonata.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile)) {
				service.loadedFile = filename;
				// The parcelled map replaces the whole cache and gets a new listener, since
				// listeners are set per map instance.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.ixderio.mp3dangdut.koplomonata.extra.AUDIO_CACHE");
				if (filename.equals(service.pendingFile)) service.pendingFile = "";
				service.cache.setListener(new LoadCallback(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}				
		} else if ("com.ixderio.mp3dangdut.koplomonata.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("com.ixderio.mp3dangdut.koplomonata.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String file = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.FILENAME");
			if (file != null && file.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
