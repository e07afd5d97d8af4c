package com.calvodex.apminsight.agent.instrumentation.interceptor.jersey;

import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.ServletInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Traces requests of the Jersey 2+ servlet container, javax and jakarta. ServletContainer
 * overrides service, so the HttpServlet hook never runs for it.
 */
public class Jersey2InterceptorDefinition extends ServletInterceptorDefinition {

    public Jersey2InterceptorDefinition() {
        super(Jersey2InterceptorDefinition.class.getName(),
                new ClassMatcher("org/glassfish/jersey/servlet/ServletContainer"),
                null,
                new MethodMatcher("service", new String[]{
                        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
                        "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V"
                }));
    }
}
