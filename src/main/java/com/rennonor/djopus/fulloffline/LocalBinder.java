package com.rennonor.djopus.fulloffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the in-process services: the bound client reads the service through serviceRef.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(final T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
