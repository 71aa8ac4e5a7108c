package com.renvovik.eminemnewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected, so callers must check it.
	 */
	final WeakReference<T> serviceRef;

	ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
