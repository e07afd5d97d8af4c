package com.calvodex.apminsight.agent.memoryleaks.config;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The events of a leak detection session, meant for the user: start and stop, a detected leak,
 * a summary or trace that is ready. Each is written to the agent log with its message key and the
 * ID of the object it concerns (0 for the session itself).
 */
public class MemoryLeaksEvents {

    private static final MemoryLeaksEvents INSTANCE = new MemoryLeaksEvents();

    private final AtomicInteger eventCount = new AtomicInteger();

    private MemoryLeaksEvents() {
    }

    public static MemoryLeaksEvents getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a new session of events.
     */
    public void initialize() {
        eventCount.set(0);
    }

    public void addUiEvent(long objectId, String msgKey) {
        eventCount.incrementAndGet();
        JavaAgent.logger.info("[MemoryLeaks] Event " + msgKey + " for object " + objectId);
    }

    /**
     * Ends the session of events.
     */
    public void clear() {
        JavaAgent.logger.info("[MemoryLeaks] " + eventCount.getAndSet(0) + " event(s) in this session");
    }
}
