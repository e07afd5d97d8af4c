/*
 * Pointcut properties of an outgoing HTTP call. The class and method go to
 * BasicPointcutProperties, and only the component is fixed.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;

/**
 * Pointcut properties of an outgoing HTTP call.
 */
public class HttpClientPointcutProperties extends BasicPointcutProperties {

    public HttpClientPointcutProperties(String className, String methodName) {
        super(className, methodName);
    }

    @Override
    public Component getComponent() {
        return Component.HTTP_CALL;
    }
}
