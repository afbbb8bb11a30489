/*
 * Thread-safe map from track URI to CacheItem records holding a path, a CacheState, a caching flag
 * and an integer. Lookups never add entries and fall back to CacheItem.empty(); setters create
 * missing entries through entry. State changes go through changeState, which tells the single
 * registered CacheListener only when the state really differs. The same fields are written in the
 * same order to a DataOutputStream for the file and to a Parcel for intents, then read back by
 * readFrom and readFromParcel.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache map: URI to CacheItem. It travels between the services as a parcelable extra and is
 * stored in a private file by AudioCacheSaver / AudioCacheLoader. Its methods are synchronized,
 * because the refresh tasks call them from a background thread.
 */
public final class AudioCacheMap implements PendingTask, Parcelable {
	/**
	 * A shared instance with no items.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Cache directory, set once by init from AudioCacheService.onCreate.
	 */
	private static String cachePath = "";

	/**
	 * Keyed by URI and guarded by this object's monitor through the synchronized methods.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Not parcelled or saved: each map instance gets its own.
	 */
	private CacheListener listener;

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Creator();

	/**
	 * Uses the app's external files directory, or its internal one when there is none.
	 */
	static void init(final Context context) {
		File base = context.getExternalFilesDir(null);
		if (base == null) base = context.getFilesDir();
		// Every path from newItemPath lies in this audio_cache folder under the chosen base
		// directory.
		cachePath = new File(base, "audio_cache").getPath();
	}

	/**
	 * The entry for the URI, created when missing.
	 */
	private CacheItem entry(final String uri) {
		// Called only from synchronized methods or on a map not yet shared, so the get and the put
		// happen together.
		CacheItem item = this.items.get(uri);
		if (item == null) {
			item = new CacheItem();
			this.items.put(uri, item);
		}
		return item;
	}

	/**
	 * The listener hears only a real change of state.
	 */
	private void changeState(final String uri, final CacheItem item, final CacheState state) {
		// Setting the same state twice notifies once; the second call returns here.
		if (item.state == state) return;
		item.state = state;
		// The listener runs while this map's lock is held, because every caller is synchronized.
		if (this.listener != null) this.listener.onStatusChanged(uri, state);
	}

	@Override
	public synchronized boolean isCached(final String uri) {
		final CacheItem item = this.items.get(uri);
		// True only when an entry exists and its caching flag is set; a URI never seen gives
		// false.
		return item != null && item.caching;
	}

	@Override
	public synchronized boolean hasItem(final String uri) {
		return this.items.containsKey(uri);
	}

	@Override
	public synchronized CacheItem getItem(final String uri) {
		final CacheItem item = this.items.get(uri);
		// A missing URI gets CacheItem.empty(), which is not put into the map, so reads never grow
		// it.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized String getItemPath(final String uri) {
		return this.getItem(uri).path;
	}

	@Override
	public synchronized void setItemPath(final String uri, final String path) {
		this.entry(uri).path = path;
	}

	/**
	 * The file name of the entry's path.
	 */
	@Override
	public synchronized String getItemName(final String uri) {
		// For a path a/b/song.mp3 this gives song.mp3.
		return new File(this.getItem(uri).path).getName();
	}

	@Override
	public synchronized CacheState getItemStatus(final String uri) {
		return this.getItem(uri).state;
	}

	@Override
	public synchronized void setItemStatus(final String uri, final CacheState status) {
		this.changeState(uri, this.entry(uri), status);
	}

	@Override
	public synchronized void setItemStatusAt(final String uri, final int value, final CacheState status) {
		final CacheItem item = this.entry(uri);
		// value is stored before the state change, so a listener that reads the item already sees
		// it.
		item.value = value;
		this.changeState(uri, item, status);
	}

	@Override
	public synchronized void setItemInt(final String uri, final int value) {
		this.entry(uri).value = value;
	}

	@Override
	public synchronized void setItemFlag(final String uri, final boolean flag) {
		this.entry(uri).caching = flag;
	}

	@Override
	public String getCachePath() {
		// Empty until init has run.
		return cachePath;
	}

	@Override
	public String newItemPath(final String uri) {
		// The URI is unused: each call gives a new random UUID name, so two calls for one URI give
		// two different paths.
		return new File(cachePath, UUID.randomUUID().toString()).getPath();
	}

	@Override
	public synchronized void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * File format: the entry count, then per entry the URI, path, state name, flag and integer.
	 */
	synchronized void writeTo(final DataOutputStream out) throws IOException {
		// The count comes first, so readFrom knows how many entries follow.
		out.writeInt(this.items.size());
		for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
			final CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.path);
			// The state is stored by enum name, so renaming a CacheState constant makes older
			// files fail to load.
			out.writeUTF(item.state.name());
			out.writeBoolean(item.caching);
			out.writeInt(item.value);
		}
	}

	/**
	 * Reads what writeTo wrote; a bad state name throws IllegalArgumentException.
	 */
	static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		// A count of 0 gives an empty map; a negative count skips the loop.
		final int size = in.readInt();
		for (int i = 0; i < size; i++) {
			// Going through entry means a repeated URI overwrites the earlier entry instead of
			// adding a second.
			final CacheItem item = map.entry(in.readUTF());
			item.path = in.readUTF();
			// valueOf throws IllegalArgumentException for an unknown name, which AudioCacheLoader
			// reports as ERROR.
			item.state = CacheState.valueOf(in.readUTF());
			item.caching = in.readBoolean();
			item.value = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Same fields and order as writeTo.
	 */
	@Override
	public synchronized void writeToParcel(final Parcel dest, final int flags) {
		// Must stay in step with readFromParcel field by field; one mismatch would shift every
		// later value.
		dest.writeInt(this.items.size());
		for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
			final CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.path);
			dest.writeString(item.state.name());
			// The flag travels as 1 or 0 and is read back as true for any nonzero int.
			dest.writeInt(item.caching ? 1 : 0);
			dest.writeInt(item.value);
		}
	}

	static AudioCacheMap readFromParcel(final Parcel source) {
		final AudioCacheMap map = new AudioCacheMap();
		final int size = source.readInt();
		for (int i = 0; i < size; i++) {
			final CacheItem item = map.entry(source.readString());
			item.path = source.readString();
			item.state = CacheState.valueOf(source.readString());
			item.caching = source.readInt() != 0;
			item.value = source.readInt();
		}
		return map;
	}

	/**
	 * AudioCacheMap.CREATOR.
	 */
	static final class Creator implements Parcelable.Creator<AudioCacheMap> {
		@Override
		public AudioCacheMap createFromParcel(final Parcel source) {
			return AudioCacheMap.readFromParcel(source);
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	}
}
