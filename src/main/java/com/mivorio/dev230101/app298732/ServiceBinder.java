package com.mivorio.dev230101.app298732;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind; clients read the service from it. The
 * reference is weak so a binder kept by the system does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service is collected, so each reader must check for null.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
