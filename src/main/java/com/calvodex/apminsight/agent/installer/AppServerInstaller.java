package com.calvodex.apminsight.agent.installer;

/**
 * Adds the agent to the start options of an application server.
 */
public interface AppServerInstaller {

    /**
     * Adds -javaagent:&lt;agentDir&gt;/apminsight-javaagent.jar to the server's start options.
     *
     * @return true when the server will start with the agent
     */
    boolean installAgent(String agentDir);
}
