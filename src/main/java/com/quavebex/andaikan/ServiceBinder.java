/*
 * A Binder that holds one service object, so a local client can call that service directly after
 * binding.
 */
package com.quavebex.andaikan;

import android.os.Binder;

/**
 * The binder of a local service: it hands back the service itself.
 */
public class ServiceBinder< T > extends Binder {
	
	private final T service;
	
	public ServiceBinder( final T service ) {
		this.service = service;
	}
	
	public T getService() {
		return service;
	}
}
