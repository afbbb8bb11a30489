/*
 * IntentService that saves a parceled cache map on its worker thread and replies with a broadcast
 * naming the file.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of the AUDIO_CACHE extra to the private file named by FILENAME, in the format
 * of AudioCacheMap.writeTo, and broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public static final String BROADCAST_ACTION_SAVED = "com.ixderio.mp3dangdut.koplomonata.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.ixderio.mp3dangdut.koplomonata.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String action = BROADCAST_ACTION_ERROR;
		// A missing or empty name, or a missing map, skips writing and still broadcasts ERROR.
		if (filename != null && filename.length() > 0 && map != null) {
			try {
				// MODE_PRIVATE replaces any earlier file of that name, so it holds only this map.
				final DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE));
				try {
					map.writeTo(out);
				} finally {
					out.close();
				}
				// Reached only when writeTo and close both finished without an IOException.
				action = BROADCAST_ACTION_SAVED;
			} catch (IOException e) {
				// Reported as ERROR below.
			}
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		// FILENAME is sent even when null, so a receiver can match the reply to its request.
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(result);
	}
}
