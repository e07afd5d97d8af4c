/*
 * Builds a WebSeqResponseCodeTracker at the outermost request-dispatch method of several servlet
 * containers: Tomcat's host valve, WebSphere, WebLogic, Jetty and old Jetty handler wrappers, and
 * Undertow's initial handler. Each container passes request and response in a different argument
 * layout. getTracker rewrites the arguments so the tracker always gets them as a (request,
 * response) pair, together with the intercepted object. Every call also sets the agent config flag
 * isKnownDispatcher, even when no tracker can be built.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.appservers;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.WebSeqResponseCodeTracker;

import java.lang.reflect.Method;

public class WebSeqResponseCodeInterceptorDefinition extends TracingInterceptorDefinition {
    public WebSeqResponseCodeInterceptorDefinition() {
        super(
                WebSeqResponseCodeInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("org/apache/catalina/core/StandardHostValve"),
                        new ClassMatcher("com/ibm/ws/webcontainer/webapp/WebGroup"),
                        new ClassMatcher("com/ibm/ws/webcontainer/servlet/CacheServletWrapper"),
                        new ClassMatcher("weblogic/servlet/internal/WebAppServletContext"),
                        new ClassMatcher("org/eclipse/jetty/server/handler/HandlerWrapper"),
                        new ClassMatcher("org/mortbay/jetty/handler/HandlerWrapper"),
                        new ClassMatcher("io/undertow/servlet/handlers/ServletInitialHandler")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("invoke", new String[]{"(Lorg/apache/catalina/connector/Request;Lorg/apache/catalina/connector/Response;)V", // tomcat
                                "(Lorg/apache/catalina/Request;Lorg/apache/catalina/Response;)I"}), // tomcat
                        new MethodMatcher("handleRequest", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V"), //websphere
                        new MethodMatcher("execute", "(Lweblogic/servlet/internal/ServletRequestImpl;Lweblogic/servlet/internal/ServletResponseImpl;)V"), //weblogic
                        new MethodMatcher("handle", new String[]{"(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", //jetty
                                "(Ljava/lang/String;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;I)V"}), // mortbay
                        new MethodMatcher("handleFirstRequest", "(Lio/undertow/server/HttpServerExchange;Lio/undertow/servlet/handlers/ServletChain;Lio/undertow/servlet/handlers/ServletRequestContext;Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V"), // undertow
                        new MethodMatcher("handleFirstRequest", "(Lio/undertow/server/HttpServerExchange;Lio/undertow/servlet/handlers/ServletRequestContext;)V") // undertow

                )
        );

    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thiz, Object[] args) {
        // Set before any step that can fail, so the flag stays true even when this call returns
        // null.
        JavaAgent.getInstance().agentConfig.isKnownDispatcher = true;
        try {
            if (methodName.equals("handle")) {
                // Jetty's handle is (target, baseRequest, request, response), giving indices 2 and
                // 3. The old variant is (target, request, response, int dispatch), whose boxed
                // Integer fourth argument selects indices 1 and 2.
                args = args[3] instanceof Integer ? new Object[]{args[1], args[2]} : new Object[]{args[2], args[3]};
            }
            // The class name is compared in slash form, the same form the class matcher uses.
            if(className.equals("io/undertow/servlet/handlers/ServletInitialHandler")) {
                // The five-argument overload carries ServletRequest and ServletResponse at indices
                // 3 and 4.
                if(args.length > 2)
                    args = new Object[]{args[3], args[4]};
                else { // two-argument variant: take request and response from the servlet request context
                    Class<?> contextClass = args[1].getClass();
                    // Both getters are looked up by reflection on the context's runtime class. A
                    // missing or throwing method lands in the catch and gives no tracker.
                    Method m = contextClass.getMethod("getServletRequest");
                    Object request = m.invoke(args[1]);

                    m = contextClass.getMethod("getServletResponse");
                    Object response = m.invoke(args[1]);
                    args = new Object[] { request, response };
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to get request and response objects. Exception: " + th.getMessage());
            return null;
        }
        // At this point, for Jetty and Undertow, args holds only request and response; Tomcat,
        // WebSphere and WebLogic already pass them as their first two arguments unchanged.
        return new WebSeqResponseCodeTracker(new BasicPointcutProperties(className, methodName), thiz, args);
    }
}
