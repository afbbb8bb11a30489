package com.ixderio.mp3dangdut.koplomonata;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a URI to a file. Each download runs on its own thread, so a CANCEL intent is handled
 * while a transfer runs. Progress goes out as the DOWNLOADING, DOWNLOADED, CANCELLED and ERROR
 * broadcasts; the service stops itself when no download is left.
 */
public class FileDownloader extends Service {
	public static final String ACTION_CANCEL = "com.ixderio.mp3dangdut.koplomonata.FileDownloader.action.CANCEL";
	public static final String BROADCAST_ACTION_DOWNLOADING = "com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ACTION_DOWNLOADED = "com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ACTION_CANCELLED = "com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ACTION_ERROR = "com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ACCEPT_HEADER = "com.ixderio.mp3dangdut.koplomonata.extra.ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = "com.ixderio.mp3dangdut.koplomonata.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixderio.mp3dangdut.koplomonata.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Running transfers by URI; also the lock for lastStartId.
	 */
	final Map<String, FileDownloader$Transfer> transfers = new HashMap<String, FileDownloader$Transfer>();
	private int lastStartId;

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		synchronized (this.transfers) {
			this.lastStartId = startId;
			final FileDownloader$Transfer running = this.transfers.get(fromUri);
			// A new request for a URI still in transfer replaces the old one, whose path the
			// cache no longer holds.
			if (running != null) running.cancel();
			if (!ACTION_CANCEL.equals(intent.getAction()) && fromUri != null) {
				final FileDownloader$Transfer transfer = new FileDownloader$Transfer(this, intent);
				this.transfers.put(fromUri, transfer);
				new Thread(transfer).start();
			}
			if (this.transfers.isEmpty()) stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called by a transfer's thread when it ends.
	 */
	void finished(final FileDownloader$Transfer transfer) {
		synchronized (this.transfers) {
			if (this.transfers.get(transfer.fromUri) == transfer) this.transfers.remove(transfer.fromUri);
			if (this.transfers.isEmpty()) stopSelf(this.lastStartId);
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
