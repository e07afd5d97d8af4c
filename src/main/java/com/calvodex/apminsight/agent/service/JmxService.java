package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.api.CustomMetric;
import com.calvodex.apminsight.agent.jmx.CustomJmxExtension;
import com.calvodex.apminsight.agent.jmx.JmxExecutioner;
import com.calvodex.apminsight.agent.jmx.JmxExtension;
import com.calvodex.apminsight.agent.jmx.JmxValue;
import com.calvodex.apminsight.agent.jmx.WebsphereJmxExtension;
import com.calvodex.apminsight.agent.jvm.EnvironmentIdentifier;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Collects the JMX extensions' values once a minute, when capture.jmx.metrics is on, and records
 * every numeric value as an averaged custom metric named &lt;prefix&gt;&lt;metric&gt;-&lt;attribute&gt;,
 * so the values go out with the application's custom metrics.
 */
public class JmxService implements Runnable {

    private static final JmxService INSTANCE = new JmxService();

    private final JmxExecutioner executioner = new JmxExecutioner();

    private final List<JmxExtension> extensions = new ArrayList<JmxExtension>();

    private ScheduledExecutorService scheduler;

    private JmxService() {
    }

    public static JmxService getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the collection. Called once when the agent services start.
     */
    public synchronized void initialize() {
        try {
            if (!JavaAgent.getInstance().getAgentConfig().isCaptureJmxMetricsEnabled() || scheduler != null) {
                return;
            }
            scheduler = Executors.newSingleThreadScheduledExecutor(WorkerThreadFactory.getInstance());
            scheduler.scheduleAtFixedRate(this, 1, 1, TimeUnit.MINUTES);
            JavaAgent.logger.info("[JmxService] JMX metrics collection scheduled");
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[JmxService] Unable to initialize JMX metrics collection", th);
        }
    }

    @Override
    public void run() {
        if (!JavaAgent.getInstance().getAgentConfig().isCaptureJmxMetricsEnabled()) {
            return;
        }
        // Built on the first run, not at service start: the instance directory receives its copy of
        // jmx_extensions.conf only after the first connect.
        if (extensions.isEmpty()) {
            extensions.add(CustomJmxExtension.getInstance());
            if (EnvironmentIdentifier.getAppServer() == EnvironmentIdentifier.APP_SERVER.WEBSPHERE) {
                extensions.add(new WebsphereJmxExtension());
            }
        }
        for (JmxExtension extension : extensions) {
            try {
                for (JmxValue jmxValue : executioner.doExecute(extension)) {
                    for (Map.Entry<String, Object> entry : jmxValue.getValues().entrySet()) {
                        if (entry.getValue() instanceof Number) {
                            CustomMetric.average(extension.getJMXPrefix() + entry.getKey(), ((Number) entry.getValue()).doubleValue());
                        }
                    }
                }
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN, "[JmxService] Unable to collect JMX metrics of " + extension.getJMXPrefix(), th);
            }
        }
    }
}
