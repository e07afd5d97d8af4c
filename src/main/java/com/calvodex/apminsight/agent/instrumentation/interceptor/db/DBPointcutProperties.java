/*
 * Pointcut properties of a database call whose component is chosen for each instance.
 * PointcutPropertiesPoolService shares one instance for each class, method and component.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;

/**
 * Pointcut properties of a database call, reported under the database's component.
 */
public class DBPointcutProperties extends BasicPointcutProperties {

    /**
     * Returned exactly as given, so a null component is not replaced by a default.
     */
    private final Component component;

    public DBPointcutProperties(String className, String methodName, Component component) {
        super(className, methodName);
        this.component = component;
    }

    @Override
    public Component getComponent() {
        return component;
    }
}
