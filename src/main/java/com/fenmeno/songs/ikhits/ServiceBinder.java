/*
 * Wraps a service object in a Binder so that a client bound in the same process can call that
 * service directly through getService.
 */
package com.fenmeno.songs.ikhits;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind: it hands the service itself to a bound client in
 * the app.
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
