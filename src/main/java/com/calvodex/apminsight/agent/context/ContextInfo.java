package com.calvodex.apminsight.agent.context;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.ApplicationInfo;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of one monitored application context: its registration with the collector, its state,
 * its configuration and the data waiting for the next dispatch. The default context has the name
 * ""; the others have names starting with '/'. Only ContextInfoManager creates them.
 */
public class ContextInfo {

    public long agentMarkedForDeleteTime;

    private final String contextName;
    private final ApplicationConfig config;
    private volatile String instanceID;
    private volatile boolean registered;
    private volatile AgentState agentState;
    private List<Object> dataToDispatch = new ArrayList<Object>();
    private final Set<String> rumAppKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private volatile ApplicationInfo appInfo;
    private volatile String appInfoInstanceID;

    ContextInfo(String contextName, String instanceID, AgentState agentState, ApplicationConfig config) {
        this.contextName = contextName;
        this.instanceID = instanceID;
        this.agentState = agentState;
        this.config = config;
    }

    public String getContextName() {
        return contextName;
    }

    public String getInstanceID() {
        return instanceID;
    }

    /**
     * Sets the id the collector gave on connect; the context counts as registered from now on.
     */
    public void setInstanceID(String instanceID) {
        setInstanceID(instanceID, true);
    }

    /**
     * Sets the id; registered is false for an id read from a file of an earlier run.
     */
    public void setInstanceID(String instanceID, boolean registered) {
        this.instanceID = instanceID;
        this.registered = registered;
    }

    public boolean isRegistered() {
        return registered;
    }

    public AgentState getInstanceState() {
        return agentState;
    }

    public void setAgentState(AgentState agentState) {
        this.agentState = agentState;
    }

    public boolean isActive() {
        return agentState == AgentState.MANAGED;
    }

    public boolean isDeleted() {
        return agentState == AgentState.DELETED;
    }

    public ApplicationConfig getConfig() {
        return config;
    }

    /**
     * Applies configuration pushed by the collector.
     */
    public void updateConfig(Map config) {
        this.config.reInitialize(config);
    }

    /**
     * Queues a metric or a trace for the next dispatch of this context.
     */
    public synchronized void addContextMetric(Object data) {
        dataToDispatch.add(data);
    }

    /**
     * The queued items, in a new list; the queue is empty afterwards.
     */
    public synchronized List getDataToDispatch() {
        List<Object> data = dataToDispatch;
        dataToDispatch = new ArrayList<Object>();
        return data;
    }

    public void addRumAppKey(String appKey) {
        rumAppKeys.add(appKey);
    }

    /**
     * Application details sent with the ART data of this context; made anew when the instance id
     * has changed.
     */
    public ApplicationInfo getAppInfo() {
        ApplicationInfo info = appInfo;
        String id = instanceID;
        if (info == null || !StringUtils.isEquals(appInfoInstanceID, id)) {
            String appName = contextName.isEmpty() ? "" : JavaAgent.getInstance().getAgentConfig().getApplicationName() + contextName;
            info = new ApplicationInfo(appName, id);
            appInfo = info;
            appInfoInstanceID = id;
        }
        return info;
    }

    /**
     * The directory of this context's files: the instance directory for the default context,
     * &lt;instanceDir&gt;/apminsight_monitors/&lt;name without '/'&gt; for the others.
     */
    public String getContextLocation() {
        String instanceDir = JavaAgent.getInstance().getAgentConfig().getInstanceDir().getAbsolutePath();
        if (contextName.isEmpty()) {
            return instanceDir;
        }
        return instanceDir + File.separator + "apminsight_monitors" + File.separator + contextName.substring(1);
    }

    @Override
    public String toString() {
        return "ContextInfo[name='" + contextName + "', instanceId=" + instanceID + ", state=" + agentState + ", registered=" + registered + "]";
    }
}
