/*
 * Holds the class and method name of an intercepted plain call, always reported as application
 * code; the dotted signature is built once in the constructor and reused by getSignature and
 * toString.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;

/**
 * Pointcut properties of a plain method call, reported as application code.
 */
public class BasicPointcutProperties implements PointcutProperties {

    private final String className;
    private final String methodName;
    private final String signature;

    public BasicPointcutProperties(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
        // For example "com/acme/Cart" and "add" give "com.acme.Cart.add"; a null class name gives
        // "null.add".
        this.signature = (className != null ? className.replace('/', '.') : null) + "." + methodName;
    }

    public Component getComponent() {
        return Component.APP_CODE;
    }

    public String getInterceptedClassName() {
        return className;
    }

    public String getInterceptedMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return signature + " [" + getComponent() + "]";
    }
}
