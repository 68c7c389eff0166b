package com.cydevia.laguhijaudaun;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code on each call, so PendingIntents are never shared. */
final class RequestCodeGenerator {
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        return counter.incrementAndGet();
    }
}
