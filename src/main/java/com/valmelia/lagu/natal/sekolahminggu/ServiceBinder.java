/*
 * A generic Binder whose only state is a weak reference to the service, so holding the binder does
 * not keep the service alive; get() returns null once the service is collected.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Binder that a bound service hands to its clients: it holds the service itself, so that a
 * screen can call it directly.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder( T service ) {
		serviceRef = new WeakReference<T>( service );
	}
}
