package com.elravia.super_music_abdelhadi_blkhiyate;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to the screens when they bind a service; it holds the service itself. */
public class ServiceBinder<T> extends Binder {
    /**
     * Held weakly, so the binder does not keep the service alive; get() gives null once the
     * service is gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
