/*
 * Counts up from 1 with an atomic increment, so calls from different threads never get the same
 * value until the int wraps after 2147483647.
 */
package com.galdezo.Aitana;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes (for PendingIntents), a new one on each call within the process.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
