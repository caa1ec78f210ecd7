/*
 * Wraps a Service in a WeakReference for clients in the same process.
 */
package com.ixlerel.dev6716.app753457;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients in this process. It holds the service weakly, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
	/**
	 * get() returns null once the service has been collected, so clients must check before use.
	 */
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
