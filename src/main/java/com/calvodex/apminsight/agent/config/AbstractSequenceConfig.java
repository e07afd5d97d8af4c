package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.logging.AgentLogger;

import java.util.Map;

/**
 * Settings shared by web and background transactions. The fields start at the web defaults; a
 * subclass reads its own keys in init(), which it calls itself after its field initialisers ran.
 */
public abstract class AbstractSequenceConfig implements JavaAgentConstants {

    protected AgentLogger logger;

    protected boolean isTrackingEnabled = WEB_SEQUENCE_TRACKING_ENABLED_DV;
    protected boolean isTraceEnabled = TRANSACTION_TRACE_ENABLED_DV;
    /**
     * In seconds.
     */
    protected float traceThreshold = TRANSACTION_TRACE_THRESHOLD_DV;
    protected short samplingFactor = SAMPLING_FACTOR_DV;
    protected boolean traceDuplicate = TRANSACTION_TRACE_DUPLICATE_DV;
    /**
     * In milliseconds.
     */
    protected int trackerDropThreshold = WEBTRANS_TRACKER_DROP_THRESHOLD_DV;
    protected boolean isTransactionCpuTimeEnabled = WEBTRANS_CPU_TIME_ENABLED_DV;
    protected int traceAfterExternalComponentCount = WEBTRANS_TRACE_EXTERNAL_COMPONENTS_THRESHOLD_DV;
    protected boolean isTransactionMemoryAllocEnabled = WEBTRANS_MEMORY_ALLOC_ENABLED_DV;

    public AbstractSequenceConfig(Map<String, Object> agentConfig) {
        logger = JavaAgent.logger;
    }

    public abstract void init(Map<String, Object> agentConfig);

    /**
     * Keys missing from the map keep their current values.
     */
    public void reInitialize(Map<String, Object> agentConfig) {
        init(agentConfig);
    }

    public boolean isTrackingEnabled() {
        return isTrackingEnabled;
    }

    public boolean isSeqTraceEnabled() {
        return isTraceEnabled;
    }

    /**
     * The threshold is configured in seconds and returned in milliseconds, e.g. 2 gives 2000.
     */
    public float getSeqTraceThreshold() {
        return traceThreshold * 1000;
    }

    public short getSamplingFactor() {
        return samplingFactor;
    }

    public boolean canTraceDuplicate() {
        return traceDuplicate;
    }

    public int getTrackerDropTreshold() {
        return trackerDropThreshold;
    }

    public boolean isTransactionCpuTimeEnabled() {
        return isTransactionCpuTimeEnabled;
    }

    public boolean isTransactionMemoryAllocEnabled() {
        return isTransactionMemoryAllocEnabled;
    }

    public int getTraceAfterExternalComponentCount() {
        return traceAfterExternalComponentCount;
    }
}
