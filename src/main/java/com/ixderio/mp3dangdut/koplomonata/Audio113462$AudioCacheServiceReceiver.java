/*
 * Broadcast receiver that keeps a reference to the list screen and ignores every broadcast it
 * receives.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113462$AudioCacheServiceReceiver extends
		BroadcastReceiver {

	Audio113462 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
