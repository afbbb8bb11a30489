package com.ixderio.mp3dangdut.koplomonata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After any outcome (saved, cancelled or error) a parked pendingFile is loaded. A failed save
 * therefore still completes the file switch started by requestLoad.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ixderio.mp3dangdut.koplomonata.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					// loadCache runs before pendingFile is cleared, so the name is still set when
					// it starts. It clears pendingFile itself when the names match.
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} else if ("com.ixderio.mp3dangdut.koplomonata.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} else if ("com.ixderio.mp3dangdut.koplomonata.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String file = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.FILENAME");
			if (file != null && file.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
}
