/*
 * Carries per-sequence metadata: name, type, config, error records, root tracker, thread, resource
 * usage, tracker counts, custom parameters and async callers. Derived answers come from combining
 * these fields: erroneousness from the HTTP status, recorded errors or the root tracker's flag;
 * the config section from the sequence type; and total time stretched by later async work.
 * normalizeSequenceData limits string lengths in place. Cloning is shallow, so copies share every
 * referenced object.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.config.AbstractSequenceConfig;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.trackers.AbstractRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.List;
import java.util.Map;

public class SequenceHeader implements Cloneable {

    private String unnormalizedSeqNameSpace;
    private SequenceType sequenceType;
    private ApplicationConfig applicationConfig;
    private SequenceBag<ErrorRecord> errorRecords;
    private RootTracker rootTracker;
    /**
     * A value of -1 marks a measurement not taken; the same holds for memory allocation and thread
     * id.
     */
    private long seqCpuTimeInNanoSec = -1;
    private long seqMemoryAllocInBytes = -1;
    private String sequenceThreadName;
    private long sequenceThreadId = -1L;
    private DatabaseTracker recentDelayedSql;
    /**
     * Only the first three slots are read, by getTotalTrackersCount.
     */
    private int[] trackersCount;
    private Map<String, List<String>> customParams;
    private String contextName;
    private List<CallerAsyncRootTracker> asyncTrackerList;

    public String getUnnormalizedSeqNameSpace() {
        return unnormalizedSeqNameSpace;
    }

    public void setUnnormalizedSeqNameSpace(String sequenceNameSpace) {
        this.unnormalizedSeqNameSpace = sequenceNameSpace;
    }

    public SequenceType getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(SequenceType sequenceType) {
        this.sequenceType = sequenceType;
    }

    public SequenceBag<ErrorRecord> getErrorRecords() {
        return errorRecords;
    }

    public void setErrorRecords(SequenceBag<ErrorRecord> errorRecords) {
        this.errorRecords = errorRecords;
    }

    public RootTracker getRootTracker() {
        return rootTracker;
    }

    public void setRootTracker(RootTracker rootTracker) {
        this.rootTracker = rootTracker;
    }

    public long getSeqCpuTimeInNanoSec() {
        return seqCpuTimeInNanoSec;
    }

    public void setSeqCpuTimeInNanoSec(long seqCpuTimeInNanoSec) {
        this.seqCpuTimeInNanoSec = seqCpuTimeInNanoSec;
    }

    public long getSeqMemoryAllocInBytes() {
        return seqMemoryAllocInBytes;
    }

    public void setSeqMemoryAllocInBytes(long seqMemoryAllocInBytes) {
        this.seqMemoryAllocInBytes = seqMemoryAllocInBytes;
    }

    public String getSequenceThreadName() {
        return sequenceThreadName;
    }

    public void setSequenceThreadName(String sequenceThreadName) {
        this.sequenceThreadName = sequenceThreadName;
    }

    public long getSequenceThreadId() {
        return sequenceThreadId;
    }

    public void setSequenceThreadId(long sequenceThreadId) {
        this.sequenceThreadId = sequenceThreadId;
    }

    public boolean isSequenceErroneous() {
        // A web sequence answering with status 400 or above counts as erroneous regardless of
        // recorded errors. Otherwise any recorded error or the root tracker's own error flag
        // decides, so past this check both errorRecords and rootTracker must be set.
        if (rootTracker instanceof WebSeqRootTracker && ((WebSeqRootTracker) rootTracker).getHttpRespCode() >= 400) {
            return true;
        }
        return errorRecords.size() > 0 || rootTracker.isErrorTxn();
    }

    public DatabaseTracker getRecentDelayedSql() {
        return recentDelayedSql;
    }

    public void setRecentDelayedSql(DatabaseTracker dbTracker) {
        this.recentDelayedSql = dbTracker;
    }

    public int[] getTrackersCount() {
        return trackersCount;
    }

    public int getTotalTrackersCount() {
        // Sums the first three entries, so {2, 5, 1} gives 8; an unset array gives 0.
        return trackersCount != null ? trackersCount[0] + trackersCount[1] + trackersCount[2] : 0;
    }

    public void setTrackersCount(int[] trackersCount) {
        this.trackersCount = trackersCount;
    }

    public Map<String, List<String>> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, List<String>> customParams) {
        this.customParams = customParams;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    @Override
    public String toString() {
        // Shows the name followed by Object's default class-and-hash form in parentheses.
        return unnormalizedSeqNameSpace + '(' + super.toString() + ')';
    }

    @Override
    public SequenceHeader clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares error records, trackers, lists
        // and maps with this header.
        return (SequenceHeader) super.clone();
    }

    public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }

    public void setApplicationConfig(ApplicationConfig applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    public AbstractSequenceConfig getSequenceConfig() {
        // With no config assigned, the default context's config is fetched and kept, so later
        // calls reuse it.
        if (applicationConfig == null) {
            applicationConfig = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig();
        }
        // Only WEB_HTTP selects the web config; every other type, including null, gets the
        // background config.
        return sequenceType == SequenceType.WEB_HTTP ? applicationConfig.getWebSeqConfig() : applicationConfig.getBackgroundSeqConfig();
    }

    public List<CallerAsyncRootTracker> getAsyncTrackersList() {
        return asyncTrackerList;
    }

    public void setAsyncTrackerBag(List<CallerAsyncRootTracker> asyncTrackerList) {
        this.asyncTrackerList = asyncTrackerList;
    }

    /**
     * A sequence counts as async as soon as a list is set, even an empty one.
     */
    public boolean isAsyncSequence() {
        return asyncTrackerList != null;
    }

    public void addAsyncTimeToTotalTime(long maxAsyncEndtime) {
        // Example: a root that started at 1000 with duration 200 ends at 1200. An async end of
        // 1500 extends the total time to 1500, while 1100 leaves it unchanged. Extending requires
        // the root tracker to be an AbstractRootTracker.
        long rootEndtime = rootTracker.getStartTime() + rootTracker.getDuration();
        if (maxAsyncEndtime > rootEndtime) {
            ((AbstractRootTracker) rootTracker).updateTotalTime(maxAsyncEndtime);
        }
    }

    public void normalizeSequenceData() {
        // The thread name goes through StringUtils.truncateString with limit 256, and each custom
        // parameter value with limit 1024. Values are replaced inside the same list, so those
        // lists must allow set.
        this.sequenceThreadName = StringUtils.truncateString(this.sequenceThreadName, 256);
        if (this.customParams != null) {
            for (List<String> values : customParams.values()) {
                if (values != null) {
                    for (int i = 0; i < values.size(); i++) {
                        values.set(i, StringUtils.truncateString(values.get(i), 1024));
                    }
                }
            }
        }
        // Only web roots carry HTTP attributes to normalize.
        if (rootTracker instanceof WebSeqRootTracker) {
            ((WebSeqRootTracker) rootTracker).normalizeHttpAttributes();
        }
    }

}
