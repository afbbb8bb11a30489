/*
 * Wraps a service so its onBind can return it. A client casts the received IBinder to
 * ServiceBinder and calls getService.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder shared by the app's bound services: clients in the same process get the service
 * object itself through getService().
 */
public class ServiceBinder<S extends Service> extends Binder {
	/**
	 * The service this binder was returned from.
	 */
	private final S service;

	public ServiceBinder(final S service) {
		this.service = service;
	}

	public S getService() {
		return this.service;
	}
}
