package com.rennonor.djopus.fulloffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-wide increasing ids, e.g. distinct PendingIntent request codes. */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
