package com.spotify.music_mp3_offline.kiadev;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: clients bound in this process get the service itself.
 */
class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
