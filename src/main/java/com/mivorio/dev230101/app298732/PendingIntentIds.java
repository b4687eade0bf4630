package com.mivorio.dev230101.app298732;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep each PendingIntent the app makes distinct from the others.
 */
final class PendingIntentIds {
    /**
     * Starts at 1, so 0 is never handed out. AtomicInteger gives distinct codes across threads.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private PendingIntentIds() {
    }

    static int next() {
        return nextId.getAndIncrement();
    }
}
