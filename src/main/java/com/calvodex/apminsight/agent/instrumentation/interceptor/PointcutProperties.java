package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;

/**
 * What a tracker knows of the pointcut it records: the intercepted class (internal name) and
 * method, and the component its time is reported under.
 */
public interface PointcutProperties {

    Component getComponent();

    String getInterceptedClassName();

    String getInterceptedMethodName();

    /**
     * @return a readable name of the pointcut, {@code class.method}
     */
    String getSignature();
}
