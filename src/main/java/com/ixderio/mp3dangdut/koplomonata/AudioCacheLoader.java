/*
 * IntentService that loads a saved cache map on its worker thread and answers with a
 * package-limited broadcast; intents are handled one at a time.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the private file named by FILENAME and broadcasts LOADED with the FILENAME
 * and the map (AUDIO_CACHE); a missing file loads as a new empty map. A file that cannot be read
 * broadcasts ERROR with the FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	public static final String BROADCAST_ACTION_LOADED = "com.ixderio.mp3dangdut.koplomonata.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ACTION_ERROR = "com.ixderio.mp3dangdut.koplomonata.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// FILENAME is echoed in the reply so a receiver can tell which load it answers.
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = null;
		try {
			// openFileInput looks in the app's private files directory; a missing file throws
			// FileNotFoundException, which yields an empty map below.
			final DataInputStream in = new DataInputStream(openFileInput(filename));
			try {
				map = AudioCacheMap.readFrom(in);
			} finally {
				// Closed in finally so a failing read does not leave the stream open.
				in.close();
			}
		} catch (FileNotFoundException e) {
			map = new AudioCacheMap();
		} catch (IOException e) {
			// A truncated or unreadable file: map stays null and ERROR is sent.
		} catch (IllegalArgumentException e) {
			// An unknown state name: the file is corrupt.
		}
		// map is null only after an IOException or IllegalArgumentException; the not-found case
		// has already made a fresh map.
		final Intent result = new Intent(map != null ? BROADCAST_ACTION_LOADED : BROADCAST_ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		if (map != null) result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
		sendBroadcast(result);
	}
}
