/*
 * Holds built SequenceTraces in a static concurrent map keyed by name until
 * getSequenceTracesToSend drains them. The store is limited by the configured size: when the size
 * reaches that limit, the shared overflow placeholder is added under "0verf10w". After that,
 * non-forced puts are refused until the map is drained or cleared. The placeholder trace is built
 * lazily once and reused.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.trackers.AbstractRootTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SequenceTraceStore {

    /**
     * Static, so every instance and the static methods share one map.
     */
    private static Map<String, SequenceTrace> store = new ConcurrentHashMap<>();
    private static volatile SequenceTrace overflowInformer = null;

    //lazy initialization, should be thread safe
    static synchronized SequenceTrace createOverflowInformer() {
        if (overflowInformer != null) {
            return overflowInformer;
        }
        RootTracker rootTracker = new AbstractRootTracker(new BasicPointcutProperties("0verf10w", "0verf10w"), null, null) {

            @Override
            public String assignSequenceName() {
                seqName = "0verf10w";
                return seqName;
            }

            @Override
            public String getSequenceNameSpace() {
                return getSequenceName();
            }

            @Override
            public SequenceType getSequenceType() {
                return null;
            }

            @Override
            public String getContextPath() {
                return null;
            }
        };

        // The tracker is quit before the header and SequenceTrace read from it.
        rootTracker.quit(-1, null);

        SequenceHeader sh = new SequenceHeader();
        sh.setApplicationConfig(ContextInfoManager.getInstance().getDefaultContextInfo().getConfig());
        sh.setRootTracker(rootTracker);
        sh.setSequenceType(SequenceType.BACKGROUND);
        overflowInformer = new SequenceTrace(sh, 0);

        return overflowInformer;
    }

    protected static SequenceTrace getTraceStoreOverFlowInformer() {
        // Reads the volatile field first so the common path avoids the lock.
        return overflowInformer == null ? createOverflowInformer() : overflowInformer;
    }

    /**
     * Removes each key as it is visited, so a trace added after iteration passes its key stays for
     * the next drain. A null result means the entry was already gone and is skipped. The overflow
     * placeholder is drained too, which frees its slot.
     */
    public List<SequenceTrace> getSequenceTracesToSend() {
        List<SequenceTrace> ttToSend = new ArrayList<>();
        for (String key : store.keySet()) {
            SequenceTrace trace = store.remove(key);
            if (trace != null) {
                ttToSend.add(trace);
            }
        }
        return ttToSend;
    }

    public static SequenceTrace get(String seqTraceName) {
        return store.get(seqTraceName);
    }

    /**
     * Puts are refused while overflowed, and a refused put returns false.
     */
    public static boolean put(String seqTraceName, SequenceTrace seqTrace) {
        if (isOverflow()) {
            return false;
        }
        store.put(seqTraceName, seqTrace);
        return true;
    }

    /**
     * With forceCreate true the size check is skipped, so the map can grow past the limit.
     */
    public static boolean constructTraceAndPut(String seqTraceName, SequenceHeader sh, int traceReason, boolean forceCreate) {
        if (!forceCreate && isOverflow()) {
            return false;
        }
        SequenceTrace seqTrace = new SequenceTrace(sh, traceReason);

        store.put(seqTraceName, seqTrace);
        return true;
    }

    public static boolean constructTraceAndPut(String seqTraceName, SequenceHeader sh, int traceReason) {
        return constructTraceAndPut(seqTraceName, sh, traceReason, false);
    }

    /**
     * When the size equals the limit, the placeholder is inserted and a warning logged, which
     * pushes the size above the limit. Later calls return true silently. Example: with a limit of
     * 50, a call at size 50 adds the marker to make 51, and later calls see 51 > 50.
     */
    private static boolean isOverflow() {
        int size = store.size();
        int threshold = JavaAgent.getInstance().agentConfig.getSeqTraceStoreSize();
        if (size == threshold) {
            store.put("0verf10w", getTraceStoreOverFlowInformer());
            JavaAgent.logger.warn("SequenceTraceStore OverFlow. Current limit is: " + threshold);
            return true;
        }
        if (size > threshold) {
            return true;
        }
        return false;
    }

    /**
     * Ignores the size limit and returns the previous trace under that name, or null.
     */
    public static SequenceTrace replace(String seqTraceName, SequenceTrace seqTrace) {
        return store.put(seqTraceName, seqTrace);
    }

    public static int getOccupiedSize() {
        return store.size();
    }

    public static void emptySequenceTraceStore() {
        store.clear();
        JavaAgent.logger.debug("SequenceTraceStore cleaned");
    }
}
