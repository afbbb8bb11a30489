/*
 * Runs one HTTP download per source URI and reports progress through broadcasts limited to this
 * app. onStartCommand registers a Transfer in the transfers map under its URI and starts its
 * thread; a repeat request or a CANCEL intent for that URI cancels the running one first. Each
 * Transfer broadcasts DOWNLOADING, then exactly one of DOWNLOADED, ERROR or CANCELLED, and then
 * calls finished, which drops it from the map. When the map is empty the service stops itself with
 * the newest start id.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads a URI to a file. Each download runs on its own thread, so a CANCEL intent is handled
 * while a transfer runs. Progress goes out as the DOWNLOADING, DOWNLOADED, CANCELLED and ERROR
 * broadcasts; the service stops itself when no download is left.
 */
public class FileDownloader extends Service {
	/**
	 * With this action onStartCommand only cancels any transfer for the URI and starts none.
	 */
	public static final String ACTION_CANCEL = "com.ixderio.mp3dangdut.koplomonata.FileDownloader.action.CANCEL";
	public static final String BROADCAST_ACTION_DOWNLOADING = "com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ACTION_DOWNLOADED = "com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ACTION_CANCELLED = "com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ACTION_ERROR = "com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.ERROR";
	/**
	 * Extra names read by Transfer's constructor; FROM_URI, TO_PATH, AUTOPLAY and ERROR_MESSAGE
	 * come from AudioCacheService.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.ixderio.mp3dangdut.koplomonata.extra.ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = "com.ixderio.mp3dangdut.koplomonata.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixderio.mp3dangdut.koplomonata.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Running transfers by URI; also the lock for lastStartId.
	 */
	final Map<String, Transfer> transfers = new HashMap<String, Transfer>();
	/**
	 * Start id of the newest command; stopSelf with it stops the service only if no later command
	 * has arrived, since Android ignores a stopSelf whose id is not the latest.
	 */
	private int lastStartId;

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		synchronized (this.transfers) {
			this.lastStartId = startId;
			final Transfer running = this.transfers.get(fromUri);
			// A new request for a URI still in transfer replaces the old one, whose path the
			// cache no longer holds.
			if (running != null) running.cancel();
			// A CANCEL intent, or one without FROM_URI, starts nothing; a cancelled transfer stays
			// in the map until its thread calls finished, so the service stays up until then.
			if (!ACTION_CANCEL.equals(intent.getAction()) && fromUri != null) {
				final Transfer transfer = new Transfer(this, intent);
				this.transfers.put(fromUri, transfer);
				// Put in the map before its thread starts, so finished finds it under its URI
				// unless a newer transfer has replaced it.
				new Thread(transfer).start();
			}
			// Stops here only when nothing is in flight, e.g. a CANCEL for a URI with no transfer.
			if (this.transfers.isEmpty()) stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called by a transfer's thread when it ends.
	 */
	void finished(final Transfer transfer) {
		synchronized (this.transfers) {
			// The identity check keeps a replaced transfer from removing its successor: when a
			// second request for URI u cancels transfer A and registers B, A's later call to
			// finished finds B in the map and leaves it.
			if (this.transfers.get(transfer.fromUri) == transfer) this.transfers.remove(transfer.fromUri);
			// Uses lastStartId, the id of the newest command seen, so the service is not stopped
			// under a command still being handled.
			if (this.transfers.isEmpty()) stopSelf(this.lastStartId);
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Start-only service; binding is refused.
		return null;
	}

	/**
	 * One download of FileDownloader, run on its own thread: an HTTP GET written to a temporary file
	 * that is renamed to TO_PATH when complete.
	 */
	static final class Transfer implements Runnable {
		private final FileDownloader downloader;
		final String fromUri;
		private final String toPath;
		/**
		 * Accept header value, sent only when set.
		 */
		private final String accept;
		private final boolean autoplay;
		private final boolean overwrite;
		/**
		 * Compared against the lower-cased response type, so entries must be lower case to match;
		 * null accepts any type.
		 */
		private final ArrayList<String> unacceptable;
		/**
		 * Volatile because cancel runs on the service's thread while run reads the flag on the
		 * transfer thread.
		 */
		private volatile boolean cancelled;
		/**
		 * Set by transfer so cancel can disconnect a request in progress; null before the
		 * connection is opened.
		 */
		private volatile HttpURLConnection connection;

		Transfer(final FileDownloader downloader, final Intent intent) {
			this.downloader = downloader;
			this.fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			this.toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
			this.accept = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
			this.autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			this.overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, false);
			this.unacceptable = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
		}

		/**
		 * Closing the connection ends a blocked read at once.
		 */
		void cancel() {
			// The flag is set before disconnecting, so the IOException that follows is reported as
			// a cancel, not an error.
			this.cancelled = true;
			final HttpURLConnection c = this.connection;
			// With no connection yet, transfer sees the flag right after publishing its connection
			// and returns null.
			if (c != null) c.disconnect();
		}

		@Override
		public void run() {
			final File target = new File(this.toPath);
			// The body goes to a .part file beside the target, so a partial download never appears
			// under TO_PATH.
			final File temp = new File(this.toPath + ".part");
			// DOWNLOADING goes out before anything else, even when the file already exists.
			final Intent downloading = this.broadcast(FileDownloader.BROADCAST_ACTION_DOWNLOADING);
			downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, this.toPath);
			this.downloader.sendBroadcast(downloading);
			Intent result;
			try {
				if (!this.overwrite && target.exists()) {
					// The file is already there and may not be replaced: it counts as downloaded.
					result = this.downloaded();
				} else {
					result = this.transfer(target, temp);
				}
			} catch (IOException e) {
				// A cancel closes the connection, which also ends here.
				result = this.cancelled ? null : this.error(e.toString());
			}
			// Null means cancelled, whether transfer returned it or a disconnect's IOException led
			// here.
			if (result == null) result = this.broadcast(FileDownloader.BROADCAST_ACTION_CANCELLED);
			// Always removes leftovers; after a successful rename the temp file no longer exists
			// and delete just returns false.
			temp.delete();
			// The result is sent before finished, so it goes out before the service may stop.
			this.downloader.sendBroadcast(result);
			this.downloader.finished(this);
		}

		/**
		 * Returns the DOWNLOADED or ERROR broadcast, or null when cancelled.
		 */
		private Intent transfer(final File target, final File temp) throws IOException {
			// openConnection does not contact the server; the request goes out at getResponseCode.
			final HttpURLConnection c = (HttpURLConnection) new URL(this.fromUri).openConnection();
			// Published before the cancel check, so a cancel racing with this line is caught
			// either by the flag or by disconnect.
			this.connection = c;
			try {
				if (this.cancelled) return null;
				if (this.accept != null) c.setRequestProperty("Accept", this.accept);
				final int code = c.getResponseCode();
				// Any status but 200 is an error, e.g. a 404 reply with that reason gives the
				// message "HTTP 404 Not Found".
				if (code != HttpURLConnection.HTTP_OK) return this.error("HTTP " + code + " " + c.getResponseMessage());
				// Parameters such as "; charset=" are not part of the MIME type.
				String type = c.getContentType();
				if (type != null && this.unacceptable != null) {
					// For example "Audio/MPEG; charset=x" becomes "audio/mpeg".
					type = type.split(";")[0].trim().toLowerCase(Locale.US);
					if (this.unacceptable.contains(type)) return this.error("Unacceptable content type " + type);
				}
				final InputStream in = c.getInputStream();
				final OutputStream out = new FileOutputStream(temp);
				try {
					final byte[] buffer = new byte[8192];
					// The loop tests the flag before each 8 KB read, so a cancel ends it at the
					// next chunk even when disconnect did not break the read.
					int n;
					while (!this.cancelled && (n = in.read(buffer)) != -1) out.write(buffer, 0, n);
				} finally {
					// Output is closed first so the .part file is complete before renameTo.
					out.close();
					in.close();
				}
				// A cancel seen by the loop leaves a partial file, which run deletes.
				if (this.cancelled) return null;
				// A false return from renameTo, e.g. when the target's directory does not exist,
				// becomes an ERROR broadcast naming TO_PATH.
				if (!temp.renameTo(target)) return this.error("Could not write " + this.toPath);
				return this.downloaded();
			} finally {
				// Runs on every return, including the early error and cancel paths.
				c.disconnect();
			}
		}

		private Intent downloaded() {
			// AUTOPLAY is passed through unchanged from the request.
			final Intent intent = this.broadcast(FileDownloader.BROADCAST_ACTION_DOWNLOADED);
			intent.putExtra(AudioCacheService.EXTRA_TO_PATH, this.toPath);
			intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, this.autoplay);
			return intent;
		}

		private Intent error(final String message) {
			final Intent intent = this.broadcast(FileDownloader.BROADCAST_ACTION_ERROR);
			intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
			return intent;
		}

		private Intent broadcast(final String action) {
			final Intent intent = new Intent(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Limits delivery to receivers in this app's package.
			intent.setPackage(this.downloader.getPackageName());
			// Every broadcast carries FROM_URI, the key of the transfer it reports on.
			intent.putExtra(AudioCacheService.EXTRA_FROM_URI, this.fromUri);
			return intent;
		}
	}
}
