package com.gallenix.pjmilenia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ each time, for pending intents that must not replace each other.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // Values start at 1 within each process, and concurrent callers never get the same value.
        return last.incrementAndGet();
    }
}
