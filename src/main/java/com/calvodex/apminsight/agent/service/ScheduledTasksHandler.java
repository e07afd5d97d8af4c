/*
 * Runs five independent housekeeping steps on each call, reading the agent configuration afresh
 * every time. Each step sits in its own try/catch, so a failure is only logged and the later steps
 * still run. The three fields keep state between calls and are read and written only by run, so
 * interval timing and the one-time diagnostics depend on the same instance being run again and
 * again.
 */
package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.asm.JarCollector;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceStore;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.metrics.JvmMetric;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.ThreadMetric;
import com.calvodex.apminsight.agent.metrics.VirtualMachineMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.ondemand.OnDemandTasksHandler;
import com.calvodex.apminsight.agent.service.profiler.ThreadProfiler;
import com.calvodex.apminsight.agent.troubleshoot.DiagnosticInfoCollector;
import com.calvodex.org.apache.logging.log4j.Level;

/**
 * The agent's periodic housekeeping, run every minute once the services have started. Each
 * part runs only when its configuration turns it on:
 * <ul>
 * <li>a scheduled thread profile every thread.profiling.interval seconds,</li>
 * <li>the periodic analysis for background transaction discovery,</li>
 * <li>the dependency inventory,</li>
 * <li>a JVM metric snapshot every jvm.polling.interval, sent with every context's data,</li>
 * <li>the diagnostics log, once.</li>
 * </ul>
 */
public class ScheduledTasksHandler implements Runnable {

    /**
     * Starting at 0 means the first run with profiling on schedules a profile at once, since now
     * minus 0 exceeds any interval.
     */
    private long lastThreadProfilerTime = 0;

    private long lastJvmMetricTime = 0;

    private boolean isDiagnosticInfoCollected = false;

    @Override
    public void run() {
        JavaAgentConfig config = JavaAgent.getInstance().getAgentConfig();
        // One timestamp serves both interval checks, so they measure against the same instant.
        long now = System.currentTimeMillis();

        try {
            // 1000L keeps the product in long arithmetic. With an interval of 300, a profile is
            // scheduled only on a run at least 300000 ms after the last one.
            if (config.isThreadProfilingEnabled() && now - lastThreadProfilerTime >= config.getThreadProfilingInterval() * 1000L) {
                // The time is stamped before the task is added, so if addTask throws, the next try
                // still waits a full interval.
                lastThreadProfilerTime = now;
                OnDemandTasksHandler.addTask(new ThreadProfiler());
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ScheduledTasksHandler] Unable to schedule thread profiler", th);
        }

        try {
            if (config.isBgSequenceAutoDiscoveryEnabled()) {
                // The flag is set before starting the analysis, on every run while discovery is
                // enabled.
                StackTraceStore.isStackTraceStoreInitialized = true;
                StackTraceStore.checkAndStartPeriodicAnalysis();
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ScheduledTasksHandler] Unable to run background transaction analysis", th);
        }

        try {
            // Runs on every call, with no configuration check in this method.
            JarCollector.getInstance().sendDependencies();
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ScheduledTasksHandler] Unable to send dependencies", th);
        }

        try {
            if (config.isCaptureJVMMetricsEnabled() && now - lastJvmMetricTime >= config.getJvmPollingInterval() * 1000L) {
                // Stamped before recording, so a failed sample is not retried until the next
                // interval.
                lastJvmMetricTime = now;
                // Context "all" is added to the data of every context.
                JvmMetric jvmMetric = (JvmMetric) MetricStoreController.getMetricStore().getMetric("all", "", "jvm", MetricType.JVM, true).getMetricData(); //No I18N
                jvmMetric.recordData(new VirtualMachineMetric(), new ThreadMetric());
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ScheduledTasksHandler] Unable to record JVM metrics", th);
        }

        try {
            if (config.isDiagnosticLoggingEnabled() && !isDiagnosticInfoCollected) {
                // Set before collecting, so a failing collection is not retried; info is collected
                // at most once per handler instance, even if the setting is turned off and on
                // again.
                isDiagnosticInfoCollected = true;
                new DiagnosticInfoCollector().collectInfo();
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ScheduledTasksHandler] Unable to collect diagnostic info", th);
        }
    }
}
