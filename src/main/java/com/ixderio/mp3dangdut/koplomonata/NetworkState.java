/*
 * Static connectivity queries built on ConnectivityManager. init stores a context; each query
 * fetches the manager from it and reports whether the chosen network's info exists and is
 * connected. A missing manager or missing info counts as not connected.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the cache. AudioCacheService.onCreate hands in the context; before that every
 * check answers false.
 */
final class NetworkState {
	/**
	 * Static, so one stored context serves every caller until init is called again.
	 */
	private static Context context;

	static void init(final Context context) {
		NetworkState.context = context;
	}

	/**
	 * True when there is an active, connected network.
	 */
	static boolean isAvailable() {
		final ConnectivityManager manager = manager();
		// With no active network, getActiveNetworkInfo gives null and the answer is false.
		return manager != null && isConnected(manager.getActiveNetworkInfo());
	}

	/**
	 * True when the mobile network is connected.
	 */
	static boolean isMobileAllowed() {
		final ConnectivityManager manager = manager();
		return manager != null && isConnected(manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
	}

	/**
	 * True when a wifi network is connected.
	 */
	static boolean isWifiAllowed() {
		final ConnectivityManager manager = manager();
		return manager != null && isConnected(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
	}

	private static ConnectivityManager manager() {
		if (context == null) return null;
		// Looked up on every call rather than cached, so nothing is read before init.
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static boolean isConnected(final NetworkInfo info) {
		return info != null && info.isConnected();
	}
}
