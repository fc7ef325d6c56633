package com.renrofen.sholawatnabilengkap;

import android.os.Binder;

/**
 * The binder that a service returns from onBind, handing the service itself to its caller.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
