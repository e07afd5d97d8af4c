package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.sequence.SequenceType;

import java.util.Map;

/**
 * The tracker a sequence starts with. It names the sequence and carries its trace id.
 */
public interface RootTracker extends Tracker {

    String getTraceID();

    SequenceType getSequenceType();

    String getSequenceName();

    String getSequenceNameSpace();

    String getUnnormalizedSeqName();

    /**
     * @return true when the transaction failed without an exception, e.g. an HTTP status of 400 or above
     */
    boolean isErrorTxn();

    /**
     * @return a mutable map, never null
     */
    Map<String, Object> getContextualMetrics();
}
