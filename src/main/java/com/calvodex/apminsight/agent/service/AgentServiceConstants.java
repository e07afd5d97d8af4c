package com.calvodex.apminsight.agent.service;

/**
 * Operations of the agent services on the collector. Each is sent as <code>/arh/&lt;operation&gt;</code>.
 */
public interface AgentServiceConstants {

    /**
     * Operation under which a requested thread dump is sent back as an IT automation action
     * response.
     */
    public static final String THREAD_DUMP_OPERATION = "thread_dump"; //No I18N
}
