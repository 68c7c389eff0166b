package com.cydevia.laguhijaudaun;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder for in-process clients: it hands out the service itself. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
