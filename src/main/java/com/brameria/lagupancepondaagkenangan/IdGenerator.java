/*
 * Counts up from one with an atomic counter, so callers on different threads get distinct codes;
 * the count restarts with each process.
 */
package com.brameria.lagupancepondaagkenangan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two PendingIntents of the app are taken for the same one
 * and share their extras.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * Returns a request code not handed out before in this process. Safe from any thread.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
