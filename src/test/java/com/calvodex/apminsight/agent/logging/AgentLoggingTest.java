package com.calvodex.apminsight.agent.logging;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.metrics.InProcessAgent;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The logger that classes keep from the start goes on writing after updateLogging has moved the
 * log to the instance directory.
 */
class AgentLoggingTest {

    @Test
    void loggerKeptFromStartWritesToMovedLog() throws Exception {
        InProcessAgent.start();
        JavaAgentConfig config = JavaAgent.getInstance().getAgentConfig();
        AgentLogger kept = JavaAgent.logger;
        String before = "before-move-" + System.nanoTime();
        kept.info(before);
        File startupLog = new File(config.getStartupLogDir(), LoggingConfig.STARTUP_LOGGER.getLogFileName());

        config.updateLogging(LoggingConfig.STARTUP_LOGGER.getLogFileName());
        String after = "after-move-" + System.nanoTime();
        kept.info(after);

        File agentLog = new File(config.getInstanceDir(), LoggingConfig.AGENT_LOGGER.getLogFileName());
        assertTrue(read(agentLog).contains(after), "kept logger does not write to " + agentLog);
        assertFalse(startupLog.exists(), "startup log not moved");
        String movedStartupLog = read(new File(config.getInstanceDir(), startupLog.getName()));
        assertTrue(movedStartupLog.contains(before) && !movedStartupLog.contains(after));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
