package com.calvodex.apminsight.agent.sequence;

/**
 * Gives the dispatcher the store of finished sequence traces. The store is one instance, so
 * callers may synchronize on it.
 */
public class SequenceService {

    private static final SequenceService INSTANCE = new SequenceService();

    private final SequenceTraceStore sequenceTraceStore = new SequenceTraceStore();

    private SequenceService() {
    }

    public static SequenceService getInstance() {
        return INSTANCE;
    }

    public SequenceTraceStore getSequenceTraceStore() {
        return sequenceTraceStore;
    }
}
