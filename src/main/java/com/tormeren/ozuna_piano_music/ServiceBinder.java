/*
 * Holds one service object and returns it from getService, so a client bound in the same process
 * can call the service directly.
 */
package com.tormeren.ozuna_piano_music;

import android.os.Binder;

/**
 * The Binder a bound service returns, handing its client the service itself.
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
