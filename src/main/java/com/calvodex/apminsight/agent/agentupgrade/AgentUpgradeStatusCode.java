package com.calvodex.apminsight.agent.agentupgrade;

/**
 * Status of an agent upgrade, sent by name to the collector in the "status-code" field.
 */
public enum AgentUpgradeStatusCode {
    AGENT_REQUEST,
    DOWNLOAD_SUCCESS,
    ERROR_OCCURRED
}
