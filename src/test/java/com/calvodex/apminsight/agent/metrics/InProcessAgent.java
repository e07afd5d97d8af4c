package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Gives the tests of this JVM the agent's configuration, logger and default context, read from an
 * apminsight.conf in a scratch home, the way premain builds them (no transformers, no services).
 */
public final class InProcessAgent {

    private InProcessAgent() {
    }

    public static synchronized void start() throws Exception {
        JavaAgent agent = JavaAgent.createAgent();
        if (agent.agentConfig != null) {
            return;
        }
        Path home = Files.createTempDirectory("apminsight-metrics");
        Files.write(home.resolve("apminsight.conf"), Arrays.asList(
                "license.key=test_0123456789abcdef",
                "application.name=MetricsTest",
                "apm.host=http://127.0.0.1:9",
                "cloud.detection.enabled=false",
                "apminsight.log.dir=" + home.resolve("logs")));
        System.setProperty("apminsight.home", home.toString());
        System.setProperty("apminsight.agent.homepath", home.toString());
        agent.agentConfig = new JavaAgentConfig(agent, null);
    }
}
