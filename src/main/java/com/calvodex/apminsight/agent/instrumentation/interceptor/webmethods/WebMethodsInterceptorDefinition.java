/*
 * Selects integration-server HTTP handling for tracing. The matchers pick classes implementing the
 * HTTPHandler interface and their process method, which takes a ProtocolState and returns boolean.
 * getTracker then wraps each intercepted call's first argument in an IntegrationServerTracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.webmethods;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.IntegrationServerTracker;

import java.lang.reflect.Field;

public class WebMethodsInterceptorDefinition extends TracingInterceptorDefinition {

    public WebMethodsInterceptorDefinition() {
        super(WebMethodsInterceptorDefinition.class.getName(), new InterfaceTypeMatcher("com/wm/app/b2b/server/HTTPHandler"), null, new MethodMatcher("process", "(Lcom/wm/app/b2b/server/ProtocolState;)Z"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {

        // The match is on the simple class name only, so a class named HTTPState in any package
        // qualifies.
        if (args.length > 0 && args[0].getClass().getSimpleName().equals("HTTPState")) {   // No I18N
            return new IntegrationServerTracker(new BasicPointcutProperties(className, methodName), args[0]);
        }

        // Returns null when there are no arguments or the first is not an HTTPState.
        return null;
    }

    private Object getHTTPStateObj(Object thisObj) {
        try {
            // getDeclaredField looks only at the direct superclass, not at classes further up the
            // hierarchy.
            Field gState = thisObj.getClass().getSuperclass().getDeclaredField("gState");    // No I18N
            gState.setAccessible(true);

            return gState.get(thisObj);
        } catch (Exception e) {
            JavaAgent.logger.warn("Unable to get http state object", e);    // No I18N
        }

        return null;
    }
}
