package com.dranelix.LaguJudikaOffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep PendingIntents apart: a new one each call.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
