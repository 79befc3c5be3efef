package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients reach the service through it. The
 * reference is weak so that a client holding the binder does not keep a destroyed service.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
