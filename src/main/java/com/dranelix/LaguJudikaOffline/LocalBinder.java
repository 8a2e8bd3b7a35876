package com.dranelix.LaguJudikaOffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; the bound client takes the service from it.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
