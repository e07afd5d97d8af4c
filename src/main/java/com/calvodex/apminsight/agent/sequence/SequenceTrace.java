/*
 * Builds a JSON-ready snapshot of one finished sequence from a SequenceHeader. The snapshot has
 * two parts: a map of sequence-level info and a tree of SequenceTraceItems that mirrors the
 * tracker tree. The constructor first decides whether a new drop threshold should be learned, then
 * calls constructSeqTrace. That method fills the info map and only then walks the trackers through
 * buildTrace, because buildTrace reads "drop_threshold" from that map. While walking, buildTrace
 * also gathers DB operations, the distributed-trace count, external success/fail counts and the
 * three lowest non-external durations. The result serializes as the pair [sequenceInfo, root
 * item].
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.tracing.StackTrace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.IteratorTracker;
import com.calvodex.apminsight.agent.trackers.LoopTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.TraceTree;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SequenceTrace implements JSONStreamAware, MetricConstants {

    /**
     * Sequence-level key/value data that is emitted first in the output pair; buildTrace also
     * reads "drop_threshold" back from it.
     */
    private final Map<String, Object> sequenceInfo = new HashMap<String, Object>(8, 1);

    /**
     * Keyed by "success" or "fail", each mapping an external Component to how many trackers of
     * that component ended that way.
     */
    private Map<String, Map<Component, Integer>> extComponentsCount = new HashMap<String, Map<Component, Integer>>(2);

    /**
     * DB operation names gathered from every tracker's details, deduplicated across the whole
     * sequence.
     */
    private Set<String> db_operations = new HashSet<String>();
    private int distributedTraceCount = 0;

    private int duration;
    private int traceReason;
    private SequenceTraceItem rootTraceItem;
    private String contextName;

    // all values for newDropThresholdValues should be initialised with Integer.MAX_VALUE
    private int[] newDropThresholdValues = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };

    /**
     * Set in the constructor before the tree walk; while true, buildTrace records the lowest
     * tracker durations.
     */
    private boolean calculateNewDropThreshold = false;

    /**
     * Learning only happens when auto-detection is on and the sequence reached the configured
     * tracker limit. The second-lowest recorded duration becomes the namespace's drop threshold
     * only if it is under 2% of the sequence duration. Example: duration 1000 ms and lowest
     * durations [1, 3, 7] give 3 < 20, so 3 is stored. If no non-external tracker was seen, the
     * values stay Integer.MAX_VALUE and nothing is assigned.
     */
    public SequenceTrace(SequenceHeader sh, int traceReason) {
        this.traceReason = traceReason;
        this.duration = sh.getRootTracker().getDuration();
        calculateNewDropThreshold = JavaAgent.getInstance().getAgentConfig().isAutoDetectDropThresholdEnabled() && sh.getTotalTrackersCount() >= JavaAgent.getInstance().getAgentConfig().getMaxTrackerInSeq();
        contextName = sh.getContextName();
        constructSeqTrace(sh);
        if (calculateNewDropThreshold && newDropThresholdValues[1] < duration * 0.02) {
            JavaAgent.getInstance().getAgentConfig().setDropThreshold(sh.getUnnormalizedSeqNameSpace(), newDropThresholdValues[1]);
            JavaAgent.logger.log(Level.TRACE, "{} assigned a new drop threshold of {}", sh.getRootTracker().getSequenceNameSpace(), newDropThresholdValues[1]);
            newDropThresholdValues = null;
        }
        if (JavaAgent.logger.isLoggable(Level.DEBUG)) {
            JavaAgent.logger.debug(sh.getRootTracker().getSequenceNameSpace() + " trace reason: " + traceReason);
        }
    }

    /**
     * The order matters: drop_threshold must be in the map before formTreeAndGetRoot, and
     * addTrackersCount must run after it because it wraps rootTraceItem.
     */
    public void constructSeqTrace(SequenceHeader sh) {
        RootTracker rootTracker = sh.getRootTracker();
        sequenceInfo.put("s_time", rootTracker.getStartTime());
        sequenceInfo.put("t_name", rootTracker.getSequenceNameSpace());
        sequenceInfo.put("exact_url", rootTracker.getUnnormalizedSeqName());
        sequenceInfo.put("r_time", rootTracker.getDuration());
        sequenceInfo.put("thread_name", sh.getSequenceThreadName());
        sequenceInfo.put("thread_id", sh.getSequenceThreadId());

        if (rootTracker.isErroneous()) {
            sequenceInfo.put("err_st", new StackTrace(rootTracker.getErrorCause().getStackTrace()));
        }

        SequenceBag<ErrorRecord> logRecords = sh.getErrorRecords();
        if (logRecords != null && logRecords.size() > 0) {
            sequenceInfo.put("loginfo", constructLogInfo(logRecords));
        }

        // CPU time is truncated to whole milliseconds and memory to whole KB by integer division,
        // so 2047 bytes becomes 1.
        sequenceInfo.put("cputime", TimeUnit.NANOSECONDS.toMillis(sh.getSeqCpuTimeInNanoSec()));
        sequenceInfo.put("memalloc", (sh.getSeqMemoryAllocInBytes()) / 1024L);

        // Contextual metrics are added after the fixed keys, so a metric with the same key
        // overwrites the earlier value.
        sequenceInfo.putAll(rootTracker.getContextualMetrics());

        // A per-namespace threshold from the agent config wins over the sequence config's default.
        Integer trackerDropThreshold = JavaAgent.getInstance().getAgentConfig().getDropThreshold(sh.getUnnormalizedSeqNameSpace());
        sequenceInfo.put("drop_threshold", trackerDropThreshold != null ? trackerDropThreshold : sh.getSequenceConfig().getTrackerDropTreshold());
        rootTraceItem = formTreeAndGetRoot(rootTracker);
        addTrackersCount(sh); //top-most trackers count

        // These keys appear only when the walk actually found external calls, DB operations or
        // distributed trace data.
        if (!extComponentsCount.isEmpty()) {
            sequenceInfo.put("ext_components", extComponentsCount);
        }

        if (!db_operations.isEmpty()) {
            sequenceInfo.put("db_opn", new ArrayList<>(db_operations));
        }
        if (distributedTraceCount != 0) {
            sequenceInfo.put("dt_count", distributedTraceCount);
        }

        if (sh.getCustomParams() != null) {
            sequenceInfo.put("custom_params", sh.getCustomParams());
        }
    }

    /**
     * Forms the sequence trace tree and returns the root as {@link SequenceTraceItem}.
     *
     * @param t {@link RootTracker}
     * @return root node of the trace
     */
    private SequenceTraceItem formTreeAndGetRoot(RootTracker t) {
        // The root tracker is walked with no TraceTree. buildTrace adds the root and any siblings
        // it has, and only the first item is used as the root.
        List<SequenceTraceItem> children = new ArrayList<SequenceTraceItem>(1); // childrens of RootTracker
        buildTrace((AbstractTracker) t, children, null);
        return children.get(0); // should be only one
    }

    /**
     * Recursively construct SequenceTraceItem tree from Tracker tree.
     * This modifies TraceTree(only removes dropped {@link IteratorTracker}) to easily identify dropped trackers.
     *
     * @param t         {@link AbstractTracker}
     * @param children  list to hold current tracker children
     * @param traceTree {@link TraceTree}
     * @return total duration of the tracker passed and its siblings
     */
    private int buildTrace(AbstractTracker t, List<SequenceTraceItem> children, TraceTree traceTree) {
        // Walks t and its sibling chain. It recurses into each tracker's first child and returns
        // the summed durations of the whole chain, which the caller subtracts to get its exclusive
        // time. Example: a 100 ms parent whose children take 30 and 50 ms gets an exclusive time
        // of 20.
        int siblingsDuration = 0;
        while (t != null) {
            List<SequenceTraceItem> childrn = new ArrayList<>(2);

            TraceTree currentTraceTree = traceTree;
            // A LoopTracker supplies its own TraceTree for its descendants; other trackers pass on
            // the one they were given.
            if (t instanceof LoopTracker) {
                currentTraceTree = ((LoopTracker) t).traceTree;
            }

            int dropThreshold = (Integer) sequenceInfo.get("drop_threshold");
            if (currentTraceTree != null) {
                AbstractTracker child = t.child;
                // Leading child IteratorTrackers that are not traceable at this threshold are
                // dropped from the tree before recursing. t.child is re-read after each drop so
                // the loop sees the next first child.
                while (child instanceof IteratorTracker && ((IteratorTracker) child).isNotTraceable(dropThreshold)) {
                    currentTraceTree.dropTrackerFinal((IteratorTracker) child);
                    child = t.child;
                }
            }

            // Recursion comes first so the child items and their total duration are ready for this
            // item's children and exclusive time.
            int childDuration = buildTrace(t.child, childrn, currentTraceTree);
            Component component = t.getPointcutProperties().getComponent();
            Map<String, Object> additionalDetails = new HashMap<String, Object>();

            // The stack trace is attached only when the first child does not carry the same cause
            // object, so an error passed up unchanged from that child is not repeated on each
            // ancestor.
            if (t.getErrorCause() != null && (t.child == null || t.child.getErrorCause() != t.getErrorCause())) {
                additionalDetails.put("exception_st", new StackTrace(t.getErrorCause().getStackTrace()));
            }

            // additionalDetails is read after getMoreData. db_opn is removed from it and moved to
            // the sequence-wide set, and a dtdata entry counts as one distributed trace.
            SequenceTraceItem tItem = new SequenceTraceItem(t.getStartTime(), t.getTrackerSignature(), component.toString(), t.getDuration(), t.getMoreData(additionalDetails));
            Set<String> db_opns = (Set<String>) additionalDetails.remove("db_opn");
            if (db_opns != null) {
                db_operations.addAll(db_opns);
            }

            if (additionalDetails.containsKey("dtdata")) {
                distributedTraceCount++;
            }
            if (component.isExternal()) {
                /* display count of success and failure external component by type */
                String componentStatus = t.getErrorCause() == null ? "success" : "fail";
                Map<Component, Integer> componentCount = extComponentsCount.get(componentStatus);
                if (componentCount == null) {
                    // This map's put adds to an existing count instead of replacing it, so
                    // put(component, 1) works as an increment. Example: a second failing call of
                    // the same component finds old 1 and stores 2.
                    componentCount = new HashMap<Component, Integer>() {
                        @Override
                        public Integer put(Component c, Integer i) {
                            Integer old = super.put(c, i);
                            if (old != null) {
                                super.put(c, old + i);
                            }
                            return old;
                        }
                    };
                    extComponentsCount.put(componentStatus, componentCount);
                }
                componentCount.put(component, 1);
            }

            // An empty child list becomes null so the item serializes null rather than [].
            tItem.children = childrn.isEmpty() ? null : childrn;
            // Exclusive time is this tracker's duration minus the summed durations of its direct
            // children only.
            tItem.setExclusiveTime(t.getDuration() - childDuration);
            children.add(tItem);

            // The tracker's full duration is used, nested time included, because the parent
            // subtracts this sum.
            siblingsDuration += t.getDuration();

            // The array keeps the three lowest non-external durations: a smaller value replaces
            // the largest slot, then sorting restores ascending order. Example: [5, 9, MAX] with 7
            // becomes [5, 9, 7], sorted to [5, 7, 9].
            if (calculateNewDropThreshold && !component.isExternal() && newDropThresholdValues[2] > t.getDuration()) {
                newDropThresholdValues[2] = t.getDuration();
                //sort to keep the three lowest durations in ascending order
                Arrays.sort(newDropThresholdValues);
            }

            // Untraceable IteratorTracker siblings are dropped from the enclosing tree passed in,
            // not from a loop tracker's own tree, and only when such a tree exists.
            if (traceTree != null) {
                AbstractTracker sibling = t.sibling;
                while (sibling instanceof IteratorTracker && ((IteratorTracker) sibling).isNotTraceable(dropThreshold)) {
                    traceTree.dropTrackerFinal((IteratorTracker) sibling);
                    sibling = t.sibling;
                }
            }

            t = t.sibling;
        }
        return siblingsDuration;
    }

    /**
     * Wraps the root item in a summary node labelled with the header's counts of method, external
     * and SQL calls. Example: counts {3, 0, 2} build "+ 3 Method Call(s) + 2 SQL(s)", and deleting
     * the first two characters leaves "3 Method Call(s) + 2 SQL(s)". With all counts zero, delete
     * clamps on the empty builder and the label is just "Total Calls: ". Without counts, the root
     * stays unwrapped.
     */
    private void addTrackersCount(SequenceHeader sh) {
        int[] trackersCount = sh.getTrackersCount();

        if (trackersCount == null) {
            return;
        }
        StringBuilder trackerSignature = new StringBuilder();
        if (trackersCount[0] != 0) {
            trackerSignature.append("+ " + trackersCount[0] + " Method Call(s) ");
        }

        if (trackersCount[1] != 0) {
            trackerSignature.append("+ " + trackersCount[1] + " External Call(s) ");
        }

        if (trackersCount[2] != 0) {
            trackerSignature.append("+ " + trackersCount[2] + " SQL(s)");
        }

        trackerSignature.delete(0, 2);

        // The summary node reuses the root item's start time and the sequence duration taken in
        // the constructor, and has no details.
        SequenceTraceItem traceItem = new SequenceTraceItem(rootTraceItem.startTime, "Total Calls: " + trackerSignature.toString(), Component.SUMMARY.toString(), duration, null);
        traceItem.children = new ArrayList<SequenceTraceItem>(2);
        traceItem.children.add(rootTraceItem);
        rootTraceItem = traceItem;    // replacing root
    }

    public int getDuration() {
        return duration;
    }

    public int getTraceReason() {
        return traceReason;
    }

    public String getContextName() {
        return contextName;
    }

    /**
     * The position in the pair is fixed: index 0 holds sequence info and index 1 holds the tree.
     */
    private List output() {
        return Arrays.asList(new Object[]{sequenceInfo, rootTraceItem});
    }

    /**
     * Output will be JSONArray
     */
    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONArray.writeJSONString(output(), out);
    }

    @Override
    public String toString() {
        return output().toString();
    }

    /**
     * One node of the trace tree, serialized as a positional JSON array rather than an object.
     */
    static class SequenceTraceItem implements JSONStreamAware {
        private final long startTime;
        private final String itemName; //contains trackerSignature
        private final String component;
        private final int duration;
        private int exclusive;
        private final Map details;
        private List<SequenceTraceItem> children;

        public SequenceTraceItem(long startTime, String itemName, String component, int duration, Map details) {
            this.startTime = startTime;
            this.itemName = itemName;
            this.component = component;
            this.duration = duration;
            // Empty details are stored as null so they serialize as null.
            this.details = (details != null && !details.isEmpty()) ? details : null;
        }

        public void setExclusiveTime(int exclusiveTime) {
            exclusive = exclusiveTime < 0 ? 0 : exclusiveTime; // If child tracker is not finished no value will be there for finishTime (whereas parent tracker is finished potentially), so will give negative value
        }

        @Override
        public void writeJSONString(Writer out) throws IOException {
            JSONArray.writeJSONString(output(), out);
        }

        private List output() {
            // Field order defines each array index in the serialized form.
            return Arrays.asList(new Object[]{startTime, itemName, component, duration, exclusive, details, children});
        }

        @Override
        public String toString() {
            return output().toString();
        }
    }

    /**
     * Each record becomes an ordered map of time, level, error class, stack and message. When the
     * message is empty and a throwable exists, the throwable's localized message is used instead.
     * Records with neither a throwable nor a message are skipped.
     */
    private List<Map<String, Object>> constructLogInfo(SequenceBag<ErrorRecord> logRecords) {
        if (logRecords == null || logRecords.size() == 0) {
            return null;
        }

        List<Map<String, Object>> logInfo = new ArrayList<Map<String, Object>>();
        for (ErrorRecord logRecord : logRecords) {
            Map<String, Object> logRecordSplitUp = new LinkedHashMap<String, Object>(5);
            logRecordSplitUp.put("time", logRecord.getLogTime());
            logRecordSplitUp.put("level", logRecord.getErrorType());

            String logMessage = logRecord.getUserMessage();
            ErrorThrowable loggedTh = logRecord.getThrowable();
            if (loggedTh != null) {
                if (StringUtils.isEmptyString(logMessage)) {
                    logMessage = loggedTh.getThrowableLocalizedMessage();
                }
                logRecordSplitUp.put("err_clz", loggedTh.getThrowableClass());
                logRecordSplitUp.put("st", loggedTh.getStackTrace());
            }
            logRecordSplitUp.put("str", logMessage);

            if (loggedTh == null && StringUtils.isEmptyString(logMessage)) {
                continue; // not gonna add log, because no exception or message
            }
            logInfo.add(logRecordSplitUp);
        }

        return logInfo;
    }
}
