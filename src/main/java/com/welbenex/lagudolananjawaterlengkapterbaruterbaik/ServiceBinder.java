package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; clients take the service from its reference. */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> service;

    ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
