/*
 * Fills the inherited sequence settings for background transactions: tracking, tracing and its
 * threshold, sampling factor, CPU time, memory allocation and two count limits. The constructor
 * first loads the background default constants, and init then overlays each key found in the map.
 * A key that is absent leaves its field untouched. Boolean keys never fail to parse, while a
 * numeric key that does not parse keeps the value already held and logs a warning.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Map;

/**
 * Reads background transaction settings (the bgtransaction keys, also merged in from
 * background_transaction.conf). A key applies only when present; a bad number keeps the value held
 * before and logs a warning.
 */
public class BackgroundSequenceConfig extends AbstractSequenceConfig {

    public BackgroundSequenceConfig(Map<String, Object> agentConfig) {
        super(agentConfig);
        // The defaults go in before init so that absent keys and unparsable numbers fall back to
        // them on the first call; on later calls, "previous value" means the last value that
        // parsed.
        isTrackingEnabled = BG_SEQUENCE_TRACKING_ENABLED_DV;
        isTraceEnabled = BG_SEQUENCE_TRACE_ENABLED_DV;
        traceThreshold = BG_SEQUENCE_TRACE_THRESHOLD_DV;
        samplingFactor = BG_SEQUENCE_SAMPLING_FACTOR_DV;
        isTransactionCpuTimeEnabled = BG_SEQUENCE_CPU_TIME_ENABLED_DV;
        isTransactionMemoryAllocEnabled = BG_SEQUENCE_MEMORY_ALLOC_ENABLED_DV;
        trackerDropThreshold = BG_SEQUENCE_TRACKER_DROP_THRESHOLD_DV;
        traceAfterExternalComponentCount = BG_SEQUENCE_TRACE_EXTERNAL_COMPONENTS_THRESHOLD_DV;
        init(agentConfig);
    }

    @Override
    public void init(Map<String, Object> agentConfig) {
        logger.info("BackgroundSequenceConfig initializing.");

        Object tempVar = agentConfig.get(BG_SEQUENCE_TRACKING_ENABLED);
        if (tempVar != null) {
            // parseBoolean never throws: anything but "true" in any case gives false, so "yes"
            // turns tracking off with no warning.
            isTrackingEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        tempVar = agentConfig.get(BG_SEQUENCE_TRACE_ENABLED);
        if (tempVar != null) {
            isTraceEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        tempVar = agentConfig.get(BG_SEQUENCE_TRACE_THRESHOLD);
        if (tempVar != null) {
            try {
                // This catch takes any Exception, while the other numeric keys catch only
                // NumberFormatException.
                traceThreshold = Float.parseFloat(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{BG_SEQUENCE_TRACE_THRESHOLD, traceThreshold});
            }
        }
        tempVar = agentConfig.get(BG_SEQUENCE_SAMPLING_FACTOR);
        if (tempVar != null) {
            try {
                // The value must fit a short, so "40000" throws and the previous factor stays.
                samplingFactor = Short.parseShort(tempVar.toString());
            } catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{BG_SEQUENCE_SAMPLING_FACTOR, samplingFactor});
            }
        }
        tempVar = agentConfig.get(BG_SEQUENCE_CPU_TIME_ENABLED);
        if (tempVar != null) {
            isTransactionCpuTimeEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        tempVar = agentConfig.get(BG_SEQUENCE_MEMORY_ALLOC_ENABLED);
        if (tempVar != null) {
            isTransactionMemoryAllocEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        tempVar = agentConfig.get(BG_SEQUENCE_TRACKER_DROP_THRESHOLD);
        if (tempVar != null) {
            try {
                // The map value's toString is parsed, so a Double 100.0 becomes "100.0", fails
                // parseInt, and the old threshold stays.
                trackerDropThreshold = Integer.parseInt(tempVar.toString());
            } catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{BG_SEQUENCE_TRACKER_DROP_THRESHOLD, trackerDropThreshold});
            }
        }
        tempVar = agentConfig.get(BG_SEQUENCE_TRACE_EXTERNAL_COMPONENTS_THRESHOLD);
        if (tempVar != null) {
            try {
                traceAfterExternalComponentCount = Integer.parseInt(tempVar.toString());
            } catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{BG_SEQUENCE_TRACE_EXTERNAL_COMPONENTS_THRESHOLD, traceAfterExternalComponentCount});
            }
        }
    }
}
