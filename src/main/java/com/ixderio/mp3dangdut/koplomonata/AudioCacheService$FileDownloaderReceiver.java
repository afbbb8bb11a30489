package com.ixderio.mp3dangdut.koplomonata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Events for URIs missing from the cache map are ignored, so downloads the map does not know about
 * change nothing.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.DOWNLOADING".equals(action)) { // from FileDownloader
			String fromUri = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				String toPath = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.TO_PATH");
				service.cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
				service.broadcastDownloading(fromUri, toPath);
			}
		}
		if ("com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.DOWNLOADED".equals(action)) { // from FileDownloader
			String fromUri = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				String toPath = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.TO_PATH");
				// The flag is set before the status, so a listener reacting to DOWNLOADED already
				// sees the item flagged.
				service.cache.setItemFlag(fromUri, true);
				service.cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.ixderio.mp3dangdut.koplomonata.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoplay);
			}				
		} else if ("com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.CANCELLED".equals(action)) { // from FileDownloader
			String fromUri = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				// A cancelled download only changes the item status here. No broadcast is sent
				// from this receiver.
				service.cache.setItemStatus(fromUri, CacheState.CANCELLED);
			}
		} else if ("com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.ERROR".equals(action)) { // from FileDownloader
			String fromUri = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				service.cache.setItemStatus(fromUri, CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.ERROR_MESSAGE");
				// A non-empty error message goes out through broadcastErrorFile. Otherwise a bare
				// error broadcast is sent.
				if (errorMessage != null && errorMessage.length() > 0) {
					service.broadcastErrorFile(errorMessage);
				} else service.broadcastError();
			}
		}
	}
}
