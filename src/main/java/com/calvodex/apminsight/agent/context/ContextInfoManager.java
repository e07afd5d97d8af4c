package com.calvodex.apminsight.agent.context;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the monitored contexts, by name. The default context has the name "". Other names
 * go through ContextNameChanger, both when a context is created and when one is looked up.
 */
public class ContextInfoManager {

    private static final ContextInfoManager INSTANCE = new ContextInfoManager();
    private static final String DEFAULT_CONTEXT_NAME = "";

    private final ConcurrentHashMap<String, ContextInfo> contexts = new ConcurrentHashMap<String, ContextInfo>();
    /**
     * The settings the agent loaded from its conf files, at start and at each reload. Every context's
     * config starts from them.
     */
    private final Map<Object, Object> loadedSettings = new ConcurrentHashMap<Object, Object>();
    private volatile ContextInfo defaultContext;

    private ContextInfoManager() {
    }

    public static ContextInfoManager getInstance() {
        return INSTANCE;
    }

    public ContextInfo getDefaultContextInfo() {
        return defaultContext;
    }

    /**
     * The context of the given name, created with the given id, state and configuration if it does
     * not exist yet. A null or unknown state means MANAGED. The name "", and any name while context
     * monitoring is off, give the default context. A new context's config is the loaded settings
     * with the given configuration over them; the configuration the default context is created
     * with is the loaded settings.
     */
    public synchronized ContextInfo createContextInfoIfNotExists(String name, String instanceId, String agentState, Map props) {
        String contextName = getContextName(name);
        if (!contextName.isEmpty() && defaultContext != null && !isContextMonitoringEnabled()) {
            return defaultContext;
        }
        ContextInfo context = contexts.get(contextName);
        if (context == null) {
            AgentState state;
            try {
                state = AgentState.getValueOf(agentState);
            } catch (IllegalArgumentException e) {
                state = AgentState.MANAGED;
            }
            if (contextName.isEmpty()) {
                addLoadedSettings(props);
            }
            Map settings = new HashMap<Object, Object>(loadedSettings);
            settings.putAll(props);
            context = new ContextInfo(contextName, instanceId, state, new ApplicationConfig(settings));
            contexts.put(contextName, context);
            if (contextName.isEmpty()) {
                defaultContext = context;
            }
        }
        return context;
    }

    /**
     * Adds settings reloaded from the conf files to the loaded settings, for the contexts created
     * from now on.
     */
    public void addLoadedSettings(Map settings) {
        loadedSettings.putAll(settings);
    }

    /**
     * The context of the given name, or null.
     */
    public ContextInfo getContextInfoIfPresent(String name) {
        return contexts.get(getContextName(name));
    }

    /**
     * The context of the given name, or the default context.
     */
    public ContextInfo getContextInfoOrDefault(String name) {
        ContextInfo context = getContextInfoIfPresent(name);
        return context != null ? context : defaultContext;
    }

    /**
     * Every context, the default one included. The collection follows contexts added later.
     */
    public Collection<ContextInfo> getAllContexts() {
        return contexts.values();
    }

    private static String getContextName(String name) {
        return StringUtils.isEmptyString(name) ? DEFAULT_CONTEXT_NAME : ContextNameChanger.getChangedName(name);
    }

    /**
     * While the configuration is still being read, only the contexts found on disk are created,
     * which happens only with context monitoring on.
     */
    private static boolean isContextMonitoringEnabled() {
        JavaAgent agent = JavaAgent.getInstance();
        JavaAgentConfig config = agent != null ? agent.getAgentConfig() : null;
        return config == null || config.isContextMonitoringEnabled();
    }
}
