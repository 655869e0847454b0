/*
 * Gives bound clients a weak handle on the service object.
 */
package com.mivorio.dev614192.app669766;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service is collected, since the binder does not keep it alive.
	 */
	final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
