package com.elravia.super_music_abdelhadi_blkhiyate;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes, so PendingIntents made one after another do not replace each other. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        // Starts at 1 and counts up for the life of the process; a new process starts again at 1.
        return lastId.incrementAndGet();
    }
}
