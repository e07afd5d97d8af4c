package com.calvodex.apminsight.agent.autoupgrade;

import com.calvodex.apminsight.agent.metrics.InProcessAgent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The upgrade the agent runs at shutdown, with the agent jar in a directory of its own, beside the agent's home.
 */
class AgentUpgraderTest {

    @Test
    void failedInstallPutsEachOldFileBackWhereItWas(@TempDir Path dir) throws Exception {
        InProcessAgent.start();
        Path home = Files.createDirectories(dir.resolve("home"));
        Path agentDir = Files.createDirectories(dir.resolve("agent"));
        Path update = Files.createDirectories(dir.resolve("update"));
        Files.write(home.resolve("apminsight.conf"), "application.name=Old\n".getBytes(StandardCharsets.UTF_8));
        Files.write(agentDir.resolve(AgentUpgrader.AGENT_FILE_NAME), "old agent".getBytes(StandardCharsets.UTF_8));
        // An update without the agent jar: its install fails after the new conf is copied.
        Files.write(update.resolve("apminsight.conf"), "application.name=New\n".getBytes(StandardCharsets.UTF_8));

        new AgentUpgrader(home.toFile(), update.toFile(), agentDir.toFile()).execute();

        assertEquals("old agent", new String(Files.readAllBytes(agentDir.resolve(AgentUpgrader.AGENT_FILE_NAME)), StandardCharsets.UTF_8));
        assertFalse(Files.exists(home.resolve(AgentUpgrader.AGENT_FILE_NAME)));
        assertEquals("application.name=Old\n", new String(Files.readAllBytes(home.resolve("apminsight.conf")), StandardCharsets.UTF_8));
    }
}
