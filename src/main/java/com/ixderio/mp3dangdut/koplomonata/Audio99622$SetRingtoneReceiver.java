/*
 * Receives the ringtone service's success and error results. Both branches are empty, so
 * setRingtone's outcome changes nothing on this screen.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the ringtone service's success and error broadcasts, and unregistered
 * in onStop.
 */
public class Audio99622$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * The owning screen, set once by the constructor.
	 */
	final Audio99622 activity;

	public Audio99622$SetRingtoneReceiver(final Audio99622 myActivity) {
		super();
		activity = myActivity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		final String action = intent.getAction();

		// neither result needs any handling here
		if ("com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.ixderio.mp3dangdut.koplomonata.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
