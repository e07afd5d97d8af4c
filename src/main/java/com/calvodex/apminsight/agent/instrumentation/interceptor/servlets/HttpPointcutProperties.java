package com.calvodex.apminsight.agent.instrumentation.interceptor.servlets;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;

/**
 * Pointcut properties of an incoming HTTP request handled by a web root tracker.
 */
public class HttpPointcutProperties extends BasicPointcutProperties {

    public HttpPointcutProperties(String className, String methodName) {
        super(className, methodName);
    }
}
