/*
 * Snapshots a finished sequence from its SequenceHeader: the root tracker, trace ids, thread
 * identity, CPU time, memory allocation, custom parameters and the registered context. The
 * constructor then flattens the root's child/sibling tracker tree into a depth-first, pre-order
 * span list, stamping each child with its parent's span id. While it does that, it counts the
 * distributed-trace HTTP client calls. TransactionInfo later reads this object to build the
 * transaction section.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.IHttpClientTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RawTransactionData {

    private String traceid;
    private String parentSpanId;
    private String threadName;
    private boolean isAsyncRoot;

    private List<Tracker> spans;
    private long threadId;
    private long cputime;
    private long memoryAlloc;
    /**
     * Number of spans that are IHttpClientTracker with isDTCall() true. It is counted in addSpan,
     * and TransactionInfo reports it as dt_count.
     */
    private long dtCallCount;
    private Map<String,List<String>> customParams;
    private RootTracker rootTracker;
    private ContextInfo contextInfo;

    public RawTransactionData(SequenceHeader sh) {
        rootTracker = sh.getRootTracker();
        // A root counts as async only when it is a CalleeAsyncRootTracker. TransactionInfo maps
        // this flag to is_async 1 or 0.
        isAsyncRoot = rootTracker instanceof CalleeAsyncRootTracker;
        traceid = rootTracker.getTraceID();
        parentSpanId = rootTracker.getParentSpanID();
        threadId = sh.getSequenceThreadId();
        threadName = sh.getSequenceThreadName();
        cputime = sh.getSeqCpuTimeInNanoSec();
        memoryAlloc = sh.getSeqMemoryAllocInBytes();
        customParams = sh.getCustomParams();
        // Looks up the context by the sequence's context name. getAppInfo and isContextRegistered
        // delegate to this object.
        contextInfo = ContextInfoManager.getInstance().getContextInfoIfPresent(sh.getContextName());
        spans = new ArrayList<>();
        // The root is cast to AbstractTracker to reach its child and sibling links, so the root
        // must be an AbstractTracker or this throws ClassCastException.
        constructSpans((AbstractTracker) rootTracker);
    }

    /**
     * Pre-order walk: the node is added, then each child subtree in sibling order. For example,
     * root R with children A, B and a child C under A gives [R, A, C, B]. A and B get R's span id
     * as parent, and C gets A's. Recursion depth equals the tree depth.
     */
    private void constructSpans(AbstractTracker tracker) {
        addSpan(tracker);
        // The span id is read before the tracker variable moves to the child, because every child
        // needs this node's id, not its own.
        String parentSpanId = tracker.getSpanID();
        tracker = tracker.child;
        while(tracker != null) {
            // This overwrites any parent span id the child already had. The root's parent id is
            // never touched here, so it stays whatever the root tracker reported.
            tracker.setParentSpanID(parentSpanId);
            constructSpans(tracker);
            tracker = tracker.sibling;
        }
    }

    /**
     * Public, so callers can append extra spans. Each span added this way also goes through the
     * distributed-trace count.
     */
    public void addSpan(Tracker tracker) {
        spans.add(tracker);
        if(tracker instanceof IHttpClientTracker && ((IHttpClientTracker) tracker).isDTCall()) {
            dtCallCount++;
        }
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public String getParentSpanId() {
        return parentSpanId;
    }

    public void setParentSpanId(String parentSpanId) {
        this.parentSpanId = parentSpanId;
    }

    public boolean isAsyncRoot() {
        return isAsyncRoot;
    }

    public void setAsyncRoot(boolean asyncRoot) {
        isAsyncRoot = asyncRoot;
    }

    public List<Tracker> getSpans() {
        return spans;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getCputime() {
        return cputime;
    }

    public void setCputime(long cputime) {
        this.cputime = cputime;
    }

    public long getMemoryAlloc() {
        return memoryAlloc;
    }

    public void setMemoryAlloc(long memoryAlloc) {
        this.memoryAlloc = memoryAlloc;
    }

    public Map<String, List<String>> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, List<String>> customParams) {
        this.customParams = customParams;
    }

    public RootTracker getRootTracker() {
        return rootTracker;
    }

    public void setRootTracker(RootTracker rootTracker) {
        this.rootTracker = rootTracker;
    }

    public long getDtCallCount() {
        return dtCallCount;
    }

    public void setContextInfo(ContextInfo contextInfo) {
        this.contextInfo = contextInfo;
    }

    public ContextInfo getContextInfo() {
        return contextInfo;
    }

    public ApplicationInfo getAppInfo() {
        return contextInfo.getAppInfo();
    }

    public boolean isContextRegistered() {
        return contextInfo.isRegistered();
    }
}
