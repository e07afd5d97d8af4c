/*
 * Starts the root trace for a Quarkus RESTEasy request served on Vert.x by intercepting
 * VertxRequestHandler.dispatch. getTracker reaches the request and response objects through
 * reflection on the RoutingContext argument. It creates a QuarkusVertxRootTracker only when a
 * request object was obtained.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.quarkus;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.HttpPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.quarkus.vertx.QuarkusVertxRootTracker;

import java.lang.reflect.Method;

public class QuarkusVertxInterceptorDefinition extends TracingInterceptorDefinition {
    public QuarkusVertxInterceptorDefinition() {
        super(QuarkusVertxInterceptorDefinition.class.getName(), new ClassMatcher("io/quarkus/resteasy/runtime/standalone/VertxRequestHandler"), null,
                new MethodMatcher("dispatch", "(Lio/vertx/ext/web/RoutingContext;Ljava/io/InputStream;Lio/quarkus/resteasy/runtime/standalone/VertxOutput;)V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] methodParams) {

        Object request = null;
        Object response = null;

        // A failure in either lookup is caught and logged. If request() succeeded but response()
        // failed, the tracker is still built with a null response. A null first argument leaves
        // request null, and the method returns null.
        try{
            Method m = methodParams[0].getClass().getMethod("request");
            // setAccessible lets the call go through when the runtime class of the context is not
            // public, where invoking even a public method reflectively would otherwise be refused.
            m.setAccessible(true);
            request = m.invoke(methodParams[0]);

            m=methodParams[0].getClass().getMethod("response");
            m.setAccessible(true);
            response= m.invoke(methodParams[0]);

        }catch(Throwable th){
            JavaAgent.logger.warn("Unable to get request/response object. Exception: "+th.getMessage());
        }

        if(request!=null){
            return new QuarkusVertxRootTracker(new HttpPointcutProperties(className, methodName), request, response);
        }
        return null;
    }
}
