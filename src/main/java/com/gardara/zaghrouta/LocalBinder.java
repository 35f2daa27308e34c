/*
 * Lets a client bound to a service in the same process get that service object, typed by T, from
 * the binder it receives.
 */
package com.gardara.zaghrouta;

import android.os.Binder;

/**
 * Binder that hands a bound client the service it belongs to.
 * @param <T> type of the service
 */
public class LocalBinder<T> extends Binder {

    /** The service that returned this binder. */
    private final T service;

    /** Creates a binder for {@code service}. */
    public LocalBinder(T service) {
        this.service = service;
    }

    /** Returns the service, for the bound client. */
    public T getService() {
        return service;
    }
}
