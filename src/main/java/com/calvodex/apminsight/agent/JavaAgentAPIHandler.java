/*
 * Gives application code one place to report exceptions, open and close custom trackers, attach
 * request parameters, record custom metrics, rename the current transaction and read trace IDs.
 * Most methods first check that the agent config is verified and quietly return (null, nothing or
 * an empty string) when it is not. Per-request state is read from the SequenceSpace returned by
 * SequenceSpace.SEQUENCE_BOOK. A tracker from startTracker is meant to be passed back to
 * stopTracker, and a bag from getErrorBagForTraceID to handleException. Every method that does
 * work catches Throwable and only logs it, so agent failures do not reach the calling application.
 */
package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.CustomPointcutProperties;
import com.calvodex.apminsight.agent.metrics.AppParamMetric;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.ErrorRecordRegistry;
import com.calvodex.apminsight.agent.sequence.SequenceBag;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.CustomLogRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

public final class JavaAgentAPIHandler {
    /**
     * Allows 1 to 1024 characters made of word characters, dots, spaces and hyphens; names, keys
     * and messages are checked against it.
     */
    private static final String INPUT_VALIDATOR_REGEX = "^[\\w\\. _-]{1,1024}$";
    /**
     * Trace IDs must be 1 to 64 ASCII letters, digits or hyphens.
     */
    private static final String TRACE_ID_VALIDATOR_REGEX = "^[a-zA-Z0-9\\-]{1,64}$";

    private static boolean isAgentEnabled() {
        return JavaAgent.getInstance().getAgentConfig().agentVerified;
    }

    /**
     * When a bag is given, the record goes straight into it, skipping the active-transaction
     * check, the exclude pattern and message validation; otherwise it joins the log-record bag of
     * the current SequenceSpace.
     */
    public static void handleException(long timestamp, String message, Throwable throwable, SequenceBag<ErrorRecord> sb) {
        try {
            if (!isAgentEnabled()) {
                return;
            }

            if (sb != null) {
                ErrorRecord logRecord = new CustomLogRecord(timestamp, message, new ErrorThrowable(throwable));
                sb.add(logRecord);
                return;
            }
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // A count of zero means no transaction is running, so the SEQUENCE_BOOK entry is
            // removed before returning and the exception is only logged.
            if (seqSpace.currentTrackersCount() == 0) {
                SequenceSpace.SEQUENCE_BOOK.remove();
                JavaAgent.logger.warn("[JavaAgentAPIHandler] No active transaction to associate the exception. " + throwable.getClass().getName());
                return;
            }
            // The full class name must match the configured exclude pattern, so a pattern covering
            // only a package prefix will not match unless it also allows the rest of the name.
            if (seqSpace.getConfig().excludeExceptionsPattern.matcher(throwable.getClass().getName()).matches()) {
                JavaAgent.logger.debug("[JavaAgentAPIHandler] Marked exception is found in ignore list, dropping it");
                return;
            }
            // A message that fails validation becomes null, but the exception itself is still
            // recorded.
            message = message != null && message.matches(INPUT_VALIDATOR_REGEX) ? message : null;
            ErrorRecord logRecord = new CustomLogRecord(timestamp, message, new ErrorThrowable(throwable));
            seqSpace.getLogRecordBag().add(logRecord);
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[JavaAgentAPIHandler] Exception while handling API exception.", th);
        }
    }

    public static Tracker startTracker(String name, String componentName) {
        try {
            if (!isAgentEnabled()) {
                return null;
            }

            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // When this flag is 1, no tracker is created; the null result is ignored by
            // stopTracker.
            if (seqSpace.listenBlockFlag == 1) {
                return null;
            }

            // A valid name longer than 64 characters keeps its first 62 and gains "..": a
            // 70-character name becomes 62 characters plus "..", 64 in total; an invalid name
            // becomes null.
            name = name != null && name.matches(INPUT_VALIDATOR_REGEX) ? name.length() > 64 ? name.substring(0, (64 - "..".length())) + ".." : name : null;
            // Component names are cut to 32 characters with no marker; an invalid or null name
            // gives a null component.
            Component component = componentName != null && componentName.matches(INPUT_VALIDATOR_REGEX) ? Component.get(componentName.length() > 32 ? componentName.substring(0, 32) : componentName) : null;
            CustomPointcutProperties customPointcut = new CustomPointcutProperties(name, component);
            Tracker tracker = new CustomAPITracker(customPointcut, null, null);
            // The caller receives whatever transformTracker returns, not the tracker built above,
            // and must pass that object to stopTracker.
            tracker = seqSpace.transformTracker(tracker);
            return tracker;
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[JavaAgentAPIHandler] Exception while starting a custom tracker.", th);
        }
        return null;
    }

    public static void stopTracker(Tracker tracker, Throwable throwable) {
        try {
            if (isAgentEnabled() && tracker != null) {
                // With no throwable the tracker exits normally with the arguments 0 and null;
                // otherwise it exits through the overload that takes the throwable.
                if (throwable == null) {
                    JavaAgent.getHandler().exitTracker(tracker, 0, null);
                } else {
                    JavaAgent.getHandler().exitTracker(tracker, throwable);
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[JavaAgentAPIHandler] Exception while stopping a custom tracker.", th);
            // If exiting fails, the SequenceSpace is asked to clean up for this tracker.
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            seqSpace.cleanAndUpdateOnTrackerError(tracker);
        }
    }

    public static void addParameter(String key, Object value) {
        try {
            if (!isAgentEnabled()) {
                return;
            }
            // The value is stored through toString(), or as null when it is null; it is dropped
            // without a log line when there is no root tracker.
            if (!StringUtils.isEmptyString(key) && key.matches(INPUT_VALIDATOR_REGEX)) {
                SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
                if (seqSpace.getRootTracker() != null) {
                    seqSpace.addCustomParameter(key, value != null ? value.toString() : null);
                }
            } else {
                JavaAgent.logger.warn("[JavaAgentAPIHandler] Invalid key for custom parameter: '" + key + "'");
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[JavaAgentAPIHandler] Unable to add custom parameter. Exception: " + th.getMessage());
        }
    }

    public static void increment(String key, double value) {
        // Recorded under the "sum" aggregation.
        addCustomMetric("sum", key, value);
    }

    public static void average(String key, double value) {
        // Recorded under the "average" aggregation.
        addCustomMetric("average", key, value);
    }

    /**
     * Both the key and the aggregation name must pass validation; the metric is fetched from the
     * store under "appparam" with MetricType.APP_PARAMS, and the key, value and aggregation name
     * are handed to AppParamMetric.recordData. A failing cast or lookup is caught and logged.
     */
    private static void addCustomMetric(String metricName, String key, double value) {

        try {
            if (!isAgentEnabled()) {
                return;
            }

            if (!StringUtils.isEmptyString(key) && key.matches(INPUT_VALIDATOR_REGEX) && !StringUtils.isEmptyString(metricName) && metricName.matches(INPUT_VALIDATOR_REGEX)) {
                MetricStore metricStore = MetricStoreController.getMetricStore();
                AppParamMetric metricData = (AppParamMetric) metricStore.getMetric("appparam", metricName, MetricType.APP_PARAMS, false).getMetricData();
                metricData.recordData(key, value, metricName);
            } else {
                JavaAgent.logger.warn("[JavaAgentAPIHandler] Invalid name for App param attribute: '" + key + "' or metric name: '" + metricName + "'");
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[JavaAgentAPIHandler] Unable to add custom metric to metricstore. Exception: " + th.getMessage());
        }
    }

    public static void setTransactionName(String customTxnName) {
        try {
            if (!isAgentEnabled()) {
                return;
            }
            if (StringUtils.isEmptyString(customTxnName) || !customTxnName.matches(INPUT_VALIDATOR_REGEX)) {
                JavaAgent.logger.warn("[JavaAgentAPIHandler] Invalid custom transaction name passed : " + customTxnName);
                return;
            }

            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // As in handleException, no active tracker means no transaction, so the entry is
            // removed and the name is ignored.
            if (seqSpace.currentTrackersCount() == 0) {
                SequenceSpace.SEQUENCE_BOOK.remove();
                JavaAgent.logger.debug("[JavaAgentAPIHandler] No active transaction to set transaction name");
                return;
            }
            seqSpace.setTransactionName(customTxnName);
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[JavaAgentAPIHandler] Unable to set transaction name to the transaction. Exception: " + th.getMessage());
        }
    }

    /**
     * Unlike most methods here, this does not check whether the agent is enabled; it returns the
     * registry's bag for a valid trace ID, or null when the ID is invalid or has no bag.
     */
    public static SequenceBag<ErrorRecord> getErrorBagForTraceID(String traceId) {
        try {
            if (StringUtils.isEmptyString(traceId) || !traceId.matches(TRACE_ID_VALIDATOR_REGEX)) {
                JavaAgent.logger.debug("[JavaAgentAPIHandler] Invalid trace id passed for custom exception tracking.");
                return null;
            }
            SequenceBag<ErrorRecord> sb = null;
            sb = ErrorRecordRegistry.getInstance().getErrorRecordBag(traceId);
            if (sb != null) {
                return sb;
            }
            JavaAgent.logger.debug("[JavaAgentAPIHandler] Could not find active error record bag for the given trace id.");
        } catch (Throwable th) {
            JavaAgent.logger.debug("[JavaAgentAPIHandler] Unable to fetch error bag for trace id. Exception: " + th.getMessage());
        }
        return null;
    }

    public static String getCurrentTraceId() {
        try {
            // A missing root tracker throws inside the try, so the method returns "" instead of
            // null.
            String traceId = SequenceSpace.SEQUENCE_BOOK.get().getRootTracker().getTraceID();
            if (!StringUtils.isEmptyString(traceId)) {
                return traceId;
            } else {
                JavaAgent.logger.debug("[CustomTracker] No active trace ID found.");
            }
        } catch (Throwable th) {
            JavaAgent.logger.debug("[CustomTracker] Cannot fetch the current trace ID. Exception : {}", th.getMessage());
        }
        return "";
    }

}
