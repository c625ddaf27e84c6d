package com.gallenix.pjmilenia;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service returns; the client reaches the service through service.get().
 * The reference is weak, so a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
