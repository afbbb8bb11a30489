/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, its folder and the sound type from extras. copyToMediaStore then creates a new audio entry
 * and streams the file into it through openAudio. Finally, RingtoneManager points the chosen
 * default at that entry. Every outcome ends in exactly one broadcast, limited to this app's
 * package.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's audio into the shared audio collection, flagged for the requested sound type,
 * and makes it the default ringtone, notification or alarm sound. The work runs on the
 * IntentService thread and the result comes back as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_ACTION_RINGTONE_SET = "com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ACTION_ERROR = "com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * Any failure (no item, unreadable audio, no MediaStore entry, no permission to write the
	 * system setting) is reported as ERROR.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Starts as ERROR and changes only after the default is set, so any exception thrown on
		// the way leaves ERROR.
		String result = BROADCAST_ACTION_ERROR;
		try {
			final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			// Without the extra, the sound type defaults to the ringtone.
			final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			final Uri uri = copyToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = BROADCAST_ACTION_RINGTONE_SET;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		final Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage keeps the result from reaching receivers in other apps.
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
	}

	private Uri copyToMediaStore(final AudioItem item, final String folder, final int type) throws IOException {
		// The display name is the URI's last path segment, e.g. "a.mp3" for "music/a.mp3".
		final String name = Uri.parse(item.getUri()).getLastPathSegment();
		String mimeType = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.getUri()));
		// A missing or unknown extension falls back to audio/mpeg.
		if (mimeType == null) mimeType = "audio/mpeg";
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// Each of the three flags is true only when its own type is requested, so the entry is
		// marked for that type alone.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// RELATIVE_PATH exists from Android 10 (Q). There it places the file in the Alarms,
		// Notifications or Ringtones directory, the last for any other type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES);
		}
		// The audio is opened first, so a missing source leaves no entry behind.
		final InputStream in = openAudio(item, folder);
		try {
			final ContentResolver resolver = getContentResolver();
			// insert returns null when the provider refuses the row. That becomes an IOException,
			// so the caller reports ERROR.
			final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) throw new IOException("No MediaStore entry for " + name);
			final OutputStream out = resolver.openOutputStream(uri);
			if (out == null) throw new IOException("Cannot write " + uri);
			try {
				// Copies in 8 KB chunks until read returns -1. The nested finally blocks close the
				// output before the input.
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			} finally {
				out.close();
			}
			return uri;
		} finally {
			in.close();
		}
	}

	/**
	 * Assets are relative to the playlist folder, as the screens open them; any other item is the
	 * local file at its URI's path.
	 */
	private InputStream openAudio(final AudioItem item, final String folder) throws IOException {
		// For example, folder "f" and asset "a.mp3" open "f/a.mp3"; a null or empty folder opens
		// the asset path as it is.
		if (item.isAsset()) {
			String path = item.getUri();
			if (folder != null && folder.length() > 0) path = folder + "/" + path;
			return getAssets().open(path);
		}
		return new FileInputStream(Uri.parse(item.getUri()).getPath());
	}
}
