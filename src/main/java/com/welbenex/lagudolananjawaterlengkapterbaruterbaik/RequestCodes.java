package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh request code for each PendingIntent, so none replaces another. */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
