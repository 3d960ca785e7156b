/*
 * Counts up from 1 with an atomic increment, so two threads calling next() at once get different
 * ids.
 */
package com.cyrevik.abuali_anasheeds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, used as PendingIntent request codes.
 */
final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return nextId.getAndIncrement();
    }
}
