package com.telnevio.suaracolibri;

import android.os.Binder;

/**
 * Returned by onBind, so a client in the same process reaches the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
