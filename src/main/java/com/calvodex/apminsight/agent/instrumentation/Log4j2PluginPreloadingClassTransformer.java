package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.org.apache.logging.log4j.core.config.plugins.util.PluginRegistry;
import com.calvodex.org.apache.logging.log4j.core.config.plugins.util.PluginType;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;

/**
 * Watches the classes defined while the agent starts and changes none of them. Once the agent's
 * logging is set up, it loads the plugin classes of the agent's (relocated) log4j2, with the system
 * class loader as context loader, which can see the agent jar. Log4j2 keeps them, so that later
 * logging, also from inside {@link ClassTransformer#transform} or on threads with another context
 * loader, never has to find or load a plugin class.
 */
public class Log4j2PluginPreloadingClassTransformer implements ClassFileTransformer {

    private static final String AGENT_CLASS_PREFIX = "com/calvodex/apminsight/agent/"; //No I18N

    /**
     * Set before the plugins load, so that the classes loaded meanwhile pass through untouched.
     */
    private volatile boolean pluginsLoaded = false;

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Triggered by one of the agent's own classes, which no log4j2 plugin refers to, so the
        // class being defined is never one the plugins need.
        if (pluginsLoaded || JavaAgent.logger == null || className == null || !className.startsWith(AGENT_CLASS_PREFIX)) {
            return null;
        }
        synchronized (this) {
            if (pluginsLoaded) {
                return null;
            }
            pluginsLoaded = true;
            loadPlugins();
        }
        return null;
    }

    private void loadPlugins() {
        Thread thread = Thread.currentThread();
        ClassLoader contextLoader = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(ClassLoader.getSystemClassLoader());
            int count = 0;
            for (Map.Entry<String, List<PluginType<?>>> category : PluginRegistry.getInstance().loadFromMainClassLoader().entrySet()) {
                for (PluginType<?> plugin : category.getValue()) {
                    if (plugin.getPluginClass() != null) {
                        count++;
                    }
                }
            }
            JavaAgent.logger.debug("[Log4j2PluginPreloading] " + count + " log4j2 plugin classes loaded.");
        } catch (Throwable th) {
            try {
                JavaAgent.logger.warn("[Log4j2PluginPreloading] Unable to load log4j2 plugins. Exception: " + th);
            } catch (Throwable ignored) {
                // Nothing may reach the class being defined.
            }
        } finally {
            thread.setContextClassLoader(contextLoader);
        }
    }
}
