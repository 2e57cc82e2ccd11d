package com.mivorio.dev628627.app649760;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself; the reference is weak so that a client
 * holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
