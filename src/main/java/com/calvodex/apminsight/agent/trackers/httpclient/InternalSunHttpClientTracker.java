/*
 * On construction, marks the currently open tracker as the one that made the actual connection.
 * This happens when the sequence space reports an active transaction and its open tracker is an
 * HttpURLConnectionTracker, which then gets markAsActualCall. Nothing else is stored.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

public class InternalSunHttpClientTracker extends DefaultTracker implements VoidTracker {
    public InternalSunHttpClientTracker(PointcutProperties interceptPointMetaData, Object thiz, Object[] args) {
        super(interceptPointMetaData, thiz, args);
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // instanceof is false for a null open tracker, so no separate null check is needed.
        if (seqSpace.isActiveTransaction() && seqSpace.getCurrentOpenTracker() instanceof HttpURLConnectionTracker) {
            ((HttpURLConnectionTracker) seqSpace.getCurrentOpenTracker()).markAsActualCall();
        }
    }
}
