package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.util.Utils;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * Reloads apminsight.conf of the instance directory when its modification time has changed, and
 * applies it to the agent configuration and the default context.
 */
public class AgentConfigListener {

    private final JavaAgentConfig agentConfig;
    private volatile long lastModifiedTime;

    /**
     * Records the current modification time of the conf file (0 when there is none). Never throws.
     */
    public AgentConfigListener(JavaAgentConfig agentConfig) {
        this.agentConfig = agentConfig;
        updateLastModifiedTime();
    }

    /**
     * Reloads and applies the conf file if it was changed since the time recorded last.
     */
    public synchronized void execute() throws Exception {
        File confFile = getConfFile();
        long modifiedTime = confFile.lastModified();
        if (modifiedTime == 0L || modifiedTime == lastModifiedTime) {
            return;
        }
        JavaAgent.logger.info("Change found in " + confFile.getAbsolutePath() + ". Reloading the agent configuration.");
        Properties props = Utils.getContentAsProps(confFile);
        Utils.getContentAsProps(new File(agentConfig.getInstanceDir(), "background_transaction.conf"), props);
        agentConfig.initAgentRuntimeConfig(props);
        agentConfig.initAgentConfValues((Map) props);
        agentConfig.updateAdditionalAgentConfig(props);
        ContextInfoManager.getInstance().getDefaultContextInfo().updateConfig(props);
        ContextInfoManager.getInstance().addLoadedSettings(props);
        // initAgentRuntimeConfig may have rewritten the file with its secrets encrypted
        updateLastModifiedTime();
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * Records the current modification time, so that a change the agent made itself is not
     * reloaded.
     */
    public void updateLastModifiedTime() {
        try {
            lastModifiedTime = getConfFile().lastModified();
        } catch (Throwable th) {
            lastModifiedTime = 0L;
        }
    }

    private File getConfFile() {
        return new File(agentConfig.getInstanceDir(), "apminsight.conf");
    }
}
