/*
 * A Binder generic over the service type: a client casts the IBinder it receives and calls get on
 * serviceReference, which returns null once the service has been collected.
 */
package com.cyrevik.abuali_anasheeds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: a weak reference to the service itself, so a client
 * calls it directly and the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
