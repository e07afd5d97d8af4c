package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;

/**
 * Pointcut properties of a tracker started through the agent API: a name given by the
 * application, and its component (application code when none is given).
 */
public class CustomPointcutProperties implements PointcutProperties {

    private final String name;
    private final Component component;

    public CustomPointcutProperties(String name, Component component) {
        this.name = name;
        this.component = component;
    }

    public Component getComponent() {
        return component != null ? component : Component.APP_CODE;
    }

    public String getInterceptedClassName() {
        return name;
    }

    public String getInterceptedMethodName() {
        return null;
    }

    public String getSignature() {
        return name;
    }

    @Override
    public String toString() {
        return name + " [" + getComponent() + "]";
    }
}
