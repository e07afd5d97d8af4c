package com.calvodex.apminsight.agent.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random ids in the W3C trace context format.
 */
public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    /**
     * A span id: 16 lower-case hex characters, never all zero.
     */
    public static String generateSpanID() {
        long id;
        do {
            id = ThreadLocalRandom.current().nextLong();
        } while (id == 0);
        return String.format("%016x", id);
    }
}
