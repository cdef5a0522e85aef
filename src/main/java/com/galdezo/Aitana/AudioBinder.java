/*
 * A generic Binder that passes a local service instance to clients in the same process through a
 * weak reference.
 */
package com.galdezo.Aitana;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind: clients get the service itself from
 * serviceReference. The reference is weak, so a binder held by a client does not keep a
 * destroyed service alive.
 */
public class AudioBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        // Clients must check get() for null, which it returns once the service has been collected.
        serviceReference = new WeakReference<T>(service);
    }
}
