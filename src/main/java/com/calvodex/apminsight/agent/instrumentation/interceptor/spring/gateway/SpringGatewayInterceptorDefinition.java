/*
 * Opens a root tracker for each call to Spring Cloud Gateway's NettyRoutingFilter.filter. It reads
 * the request off the ServerWebExchange argument by reflection and passes it to
 * SpringGatewayRootTracker, which extracts the URI, method and query parameters.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring.gateway;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.lang.reflect.Method;

public class SpringGatewayInterceptorDefinition extends TracingInterceptorDefinition {
    public SpringGatewayInterceptorDefinition() {
        super(SpringGatewayInterceptorDefinition.class.getName(), //No I18N
                new ClassMatcher("org/springframework/cloud/gateway/filter/NettyRoutingFilter"),//No I18N
                null,
                new MethodMatcher("filter", "(Lorg/springframework/web/server/ServerWebExchange;Lorg/springframework/cloud/gateway/filter/GatewayFilterChain;)Lreactor/core/publisher/Mono;"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // By the matched descriptor, args[0] is the ServerWebExchange. Any failure, from a missing
        // argument to a reflective error, is logged as a warning and yields null, so no tracker is
        // created for that call.
        try {
            Object request = getRequest(args[0]);
            return new SpringGatewayRootTracker(new BasicPointcutProperties(className, methodName), request);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[Spring Gateway] Unable to detect url. Exception: "+th.getMessage());
        }
        return null;
    }

    /**
     * getRequest is looked up as a public method on the runtime class and invoked with no
     * arguments; setAccessible lets the call go through when the declaring class itself is not
     * public.
     */
    private Object getRequest(Object serverExchange) throws Exception {
        Method m = serverExchange.getClass().getMethod("getRequest");
        m.setAccessible(true);
        return m.invoke(serverExchange);
    }
}
