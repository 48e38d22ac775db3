package com.mivorio.dev396765.app385832;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service hands to its clients. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
