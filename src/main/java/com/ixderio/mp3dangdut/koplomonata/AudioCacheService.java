/*
 * Runs an Android service that keeps a map from audio URIs to local cached files and drives three
 * helper services: one downloads a file, one writes the map to a named file, and one reads it
 * back. Requests arrive as start-command intents or as direct calls through the binder. Each
 * request updates the item's state in the map and starts the matching helper with an intent.
 * Receivers registered in onCreate take the helpers' result broadcasts, check them against the
 * file or URI in flight, update the map and the shared fields, and re-broadcast under this
 * service's own actions. To switch cache files, the current map is saved first and the pending
 * file is loaded only after the save reports back.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each PendingTask method delegates to cache. When cache is null, as after onDestroy, it returns a
 * neutral value instead: false, an empty string, CacheState.NONE or CacheItem.empty().
 */
public class AudioCacheService extends Service implements PendingTask {
	/**
	 * Name of the file whose contents are now in cache. It stays empty until a load completes, and
	 * only the loader receiver sets it, on a LOADED result.
	 */
	String loadedFile = "";
	/**
	 * Name of the file of the save in flight. It is empty when no save is running, from onCreate
	 * onward. It lets saver broadcasts for other files be ignored and a repeat save of the same
	 * file be dropped.
	 */
	String savingFile;
	/**
	 * Name of the file of the load in flight, empty when none. It plays the same matching role for
	 * loader broadcasts and repeat loads.
	 */
	String loadingFile;
	/**
	 * File to load once the save of loadedFile finishes. An empty string means nothing is waiting.
	 */
	String pendingFile = "";
	boolean saving, loading;
	/**
	 * Replaced wholesale by the map carried in a LOADED broadcast, and set to null in onDestroy.
	 */
	PendingTask cache = new AudioCacheMap();
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler = new Handler();
	CacheListener listener;

	/**
	 * Actions this service broadcasts. Each is sent as an implicit intent with CATEGORY_DEFAULT,
	 * so receivers must add that category to their filters.
	 */
	public static final String BROADCAST_ACTION_ERROR = "com.ixderio.mp3dangdut.koplomonata.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ACTION_DOWNLOADING = "com.ixderio.mp3dangdut.koplomonata.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ACTION_DOWNLOADED = "com.ixderio.mp3dangdut.koplomonata.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.ixderio.mp3dangdut.koplomonata.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.ixderio.mp3dangdut.koplomonata.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ACTION_SAVED = "com.ixderio.mp3dangdut.koplomonata.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_ACTION_LOADED = "com.ixderio.mp3dangdut.koplomonata.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ACTION_CANCELLED = "com.ixderio.mp3dangdut.koplomonata.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ACTION_DELETED = "com.ixderio.mp3dangdut.koplomonata.AudioCache.broadcast.DELETED";
	public static final String EXTRA_FROM_URI = "com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI";
	public static final String EXTRA_FILE = "com.ixderio.mp3dangdut.koplomonata.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.ixderio.mp3dangdut.koplomonata.extra.ERROR_MESSAGE";
	public static final String EXTRA_TO_PATH = "com.ixderio.mp3dangdut.koplomonata.extra.TO_PATH";
	public static final String EXTRA_STATUS = "com.ixderio.mp3dangdut.koplomonata.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.ixderio.mp3dangdut.koplomonata.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.ixderio.mp3dangdut.koplomonata.extra.AUDIO_CACHE";
	public static final String EXTRA_AUTOPLAY = "com.ixderio.mp3dangdut.koplomonata.extra.AUTOPLAY";
	/**
	 * Actions handled by onStartCommand. START and SET_ITEM are accepted there but lead to no
	 * work.
	 */
	public static final String ACTION_START = "com.ixderio.mp3dangdut.koplomonata.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.ixderio.mp3dangdut.koplomonata.AudioCache.action.DOWNLOAD";
	public static final String ACTION_SET_ITEM = "com.ixderio.mp3dangdut.koplomonata.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE = "com.ixderio.mp3dangdut.koplomonata.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.ixderio.mp3dangdut.koplomonata.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DELETE = "com.ixderio.mp3dangdut.koplomonata.AudioCache.action.DELETE";
	
	/**
	 * Used by onStartCommand when a save or load intent carries no filename or an empty one.
	 */
	public static final String DEFAULT_FILENAME = "com.ixderio.mp3dangdut.koplomonata_cache.dat";

	/**
	 * Only an item in DOWNLOADING state leads to a cancel intent for the downloader. The item's
	 * CANCELLED state is set later, when FileDownloaderReceiver gets the downloader's CANCELLED
	 * broadcast.
	 */
	public void cancelDownload(String uri) {
		if (cache == null) return;
		if (uri == null || uri.length() <= 0) return;
		CacheState status = cache.getItemStatus(uri);
		if (status == CacheState.QUEUED) {
			
		} else if (status == CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.ixderio.mp3dangdut.koplomonata.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, uri);
			startService(intent);
		} else return;
	}
	
	/**
	 * Hands the whole map to the saver service inside the intent, which is why cache must be an
	 * AudioCacheMap. A second request for the file already being saved is dropped. The result
	 * comes back through AudioCacheSaverReceiver.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}
	
	/**
	 * Example: with "a.dat" loaded, requestLoad("b.dat") stores "b.dat" as pending and saves
	 * "a.dat". The saver receiver then calls loadCache("b.dat"). requestLoad("a.dat") only clears
	 * any pending file and does not reload. With nothing loaded yet, the file is loaded at once
	 * without a save.
	 */
	public void requestLoad(String filename) {
		if (filename != null && filename.length() > 0) {
			if (loadedFile != null && loadedFile.length() != 0) {
				if (!filename.equals(loadedFile)) {
					pendingFile = filename;
					saveCache(loadedFile);
				} else {
					pendingFile = "";
				}
			} else {
				loadCache(filename);
			}
		}
	}
	
	/**
	 * Returns true when the file is already on disk, or when a download was started. Returns false
	 * when cache is null, the URI is empty, or the network is down. With overwrite true the cache
	 * check is skipped. A cached entry whose file has gone missing falls through to a new
	 * download.
	 */
	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
		if (cache == null) return false;
		if (fromUri == null || fromUri.length() <= 0) return false;
		if (!overwrite && cache.isCached(fromUri)) {
			String toPath = cache.getItemPath(fromUri);
			// The map entry alone is not enough; the file must still exist. The item is then
			// marked READY and listeners get ALREADY_IN_CACHE with the path and the autoplay flag.
			if (new File(toPath).exists()) {
				cache.setItemStatus(fromUri, CacheState.READY);
				Intent intent = new Intent();
				intent.setAction(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
				intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
				intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		// The network is checked only after the cache check, so files already on disk are still
		// served while offline.
		if (!NetworkState.isAvailable()) return false;
		// The item is QUEUED before the helper starts. Its directory is created because the
		// download writes into it. The new path is stored so later broadcasts and getItemPath
		// refer to the same file.
		cache.setItemStatus(fromUri, CacheState.QUEUED);
		File dir = new File(cache.getCachePath());
		dir.mkdirs();
		String toPath = cache.newItemPath(fromUri);
		cache.setItemPath(fromUri, toPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, cache.getItemPath(fromUri));
		intent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// The downloader is always told not to overwrite. The overwrite argument only decides
		// whether the cache check above is skipped.
		intent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("com.ixderio.mp3dangdut.koplomonata.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(intent);
		return true;
	}
	
	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}
	
	void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	/**
	 * Puts an empty string rather than nothing under EXTRA_FILE, so receivers reading that extra
	 * get "" instead of null.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);		
	}
	
	/**
	 * Same ERROR action as broadcastError, but it names the file in EXTRA_FILE.
	 */
	void broadcastErrorFile(String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}
	
	void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum name string, so status must not be null.
	 */
	void broadcastStatusChange(String file, CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}
	
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);		
	}
	
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);		
	}
	
	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);		
	}
	
	void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(intent);
	}
	
	/**
	 * Mirrors saveCache: a repeat request for the file already loading is dropped. The new map
	 * arrives later through AudioCacheLoaderReceiver. A pending file that is now being loaded is
	 * cleared, so the saver receiver will not start it a second time.
	 */
	void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile)) pendingFile = "";
		}
	}
	
	@Override
	public boolean isCached(String uri) {
		if (cache != null) return (cache.isCached(uri));
		return false;
	}

	@Override
	public String getItemPath(String uri) {
		if (cache != null) return (cache.getItemPath(uri));
		return "";
	}

	@Override
	public CacheState getItemStatus(String uri) {
		if (cache != null) return (cache.getItemStatus(uri));
		return CacheState.NONE;
	}

	@Override
	public CacheItem getItem(String uri) {
		if (cache != null) return (cache.getItem(uri));
		return CacheItem.empty();
	}

	@Override
	public void setItemStatus(String uri, CacheState status) {
		if (cache != null) cache.setItemStatus(uri, status);
	}

	@Override
	public void setItemPath(String uri, String path) {
		if (cache != null) cache.setItemPath(uri, path);
	}

	@Override
	public boolean hasItem(String uri) {
		if (cache != null) return (cache.hasItem(uri));
		return false;
	}

	@Override
	public String getItemName(String uri) {
		if (cache != null) return (cache.getItemName(uri));
		return "";
	}

	@Override
	public String getCachePath() {
		if (cache != null) return (cache.getCachePath());
		return "";
	}

	@Override
	public String newItemPath(String uri) {
		if (cache != null) return (cache.newItemPath(uri));
		return "";
	}
	
	@Override
	public void setItemInt(String uri, int value) {if (cache != null) cache.setItemInt(uri, value);}

	@Override
	public void setItemFlag(String uri, boolean flag) {
		if (cache != null) cache.setItemFlag(uri, flag);
	}

	@Override
	public void setItemStatusAt(String uri, int value, CacheState status) {
		if (cache != null) cache.setItemStatusAt(uri, value, status);
	}
	
	/**
	 * The listener is kept on the service only and is not passed on to the map.
	 */
	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new binder wrapping this service instance.
		return new AudioCacheServiceBinder(this);
	}

	/**
	 * NetworkState and AudioCacheMap are given the application context before a map is built. A
	 * null map or the shared AudioCacheMap.EMPTY is replaced with a new map before
	 * CacheChangeListener is attached. Then each helper's receiver is registered once, and the
	 * save and load state is reset at that point.
	 */
	@Override
	public void onCreate() {
		NetworkState.init(getApplicationContext());
		AudioCacheMap.init(getApplicationContext());
		if (cache == null) cache = new AudioCacheMap();
		else { 
			if (cache == AudioCacheMap.EMPTY)
				cache = new AudioCacheMap();
		}
		cache.setListener(new CacheChangeListener(this));
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixderio.mp3dangdut.koplomonata.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ixderio.mp3dangdut.koplomonata.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ixderio.mp3dangdut.koplomonata.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixderio.mp3dangdut.koplomonata.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ixderio.mp3dangdut.koplomonata.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixderio.mp3dangdut.koplomonata.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * From Android 13 (TIRAMISU) on, the receiver is registered as not exported, so broadcasts
	 * from other apps do not reach it. Older versions have no such flag and use the plain call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}
	
	/**
	 * Returns false when cache is null, the URI is empty, the network is down, or the item is not
	 * cached. An existing file is deleted asynchronously by FileDeleteTask, with DeleteCallback
	 * handling the result, and true is returned before that finishes. When the file is already
	 * gone, the item is unflagged and set to READY at once. An empty path returns true with no
	 * change.
	 */
	public boolean deleteItem(final String uri) {
		if (cache == null || uri == null || uri.length() <= 0) return false;
		if (!NetworkState.isAvailable()) return false;
		if (!cache.isCached(uri)) return false;
		final String path = cache.getItemPath(uri);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				new FileDeleteTask(new DeleteCallback(this, uri, path)).execute(path);
			} else {
				cache.setItemFlag(uri, false);
				cache.setItemStatus(uri, CacheState.READY);
				return true;
			}
		}
		return true;
	}

	/**
	 * The receivers are unregistered before the final save, so that save's result is never handled
	 * here. savingFile is reset first, so the save is not dropped as a repeat. The save must run
	 * before cache is nulled, because saveCache skips a null map. It also skips when nothing was
	 * ever loaded.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(loadedFile);
		if (cache != null) cache.setListener(null);
		cache = null;
	}

	/**
	 * A missing or empty filename becomes DEFAULT_FILENAME. A load requested here calls loadCache
	 * directly, so unlike requestLoad it does not save the current map first. START_NOT_STICKY
	 * means the system does not restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)	 {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename =  intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) filename = DEFAULT_FILENAME;
			saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename =  intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) filename = DEFAULT_FILENAME;
			loadCache(filename);
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra("com.ixderio.mp3dangdut.koplomonata.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			startDownload(fromUri, overwrite, autoplay);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Acts only on broadcasts whose filename matches loadingFile, so results for superseded loads
	 * are ignored.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(final AudioCacheService service) {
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
					// The loaded map replaces the service's map entirely. Changes in the old map
					// survive only if requestLoad saved them first. The new map gets a
					// LoadCallback listener, not the CacheChangeListener set in onCreate.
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

	/**
	 * Acts only on broadcasts whose filename matches savingFile. Saved, cancelled and failed saves
	 * all start the pending load, so a failed save still switches to the requested file.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(final AudioCacheService service) {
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

	/**
	 * Broadcasts for URIs not present in the map are ignored. Each outcome maps to a status:
	 * DOWNLOADING, DOWNLOADED (with the flag set), CANCELLED or ERROR.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(final AudioCacheService service) {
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
					// The flag is set before the DOWNLOADED status, so a status-change listener
					// already sees the item flagged.
					service.cache.setItemFlag(fromUri, true);
					service.cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.ixderio.mp3dangdut.koplomonata.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, toPath, autoplay);
				}				
			} else if ("com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.CANCELLED".equals(action)) { // from FileDownloader
				String fromUri = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI");
				// A cancelled download only changes the item's status. No broadcast of this
				// service's own follows.
				if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
					service.cache.setItemStatus(fromUri, CacheState.CANCELLED);
				}
			} else if ("com.ixderio.mp3dangdut.koplomonata.FileDownloader.broadcast.ERROR".equals(action)) { // from FileDownloader
				String fromUri = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.FROM_URI");
				// A non-empty error message selects broadcastErrorFile. Otherwise the generic
				// error, with an empty file, is sent.
				if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
					service.cache.setItemStatus(fromUri, CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.ixderio.mp3dangdut.koplomonata.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						service.broadcastErrorFile(errorMessage);
					} else service.broadcastError();
				}
			}
		}
	}
}
