/*
 * Traces Vert.x HTTP/1.x server requests through three trackers chained by call order and by the
 * tracker held in the async tracer service. A connection's handleMessage with a Netty request head
 * opens a VertxServerRootTracker. The request handler's handle call then opens a
 * VertxServerRequestTracker, linked to that root and holding the request and its response object.
 * Later, response end, RoutingContext fail or request handleException fetch the request tracker
 * from AsyncTracerService using the response object's hash code. End wraps it in a
 * VertxServerResponseTracker; the two failure paths only mark it failed and return no tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.appservers;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.HttpPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.vertx.VertxServerRequestTracker;
import com.calvodex.apminsight.agent.trackers.vertx.VertxServerResponseTracker;
import com.calvodex.apminsight.agent.trackers.vertx.VertxServerRootTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Any of the five classes combined with any of the five method signatures is intercepted, so
 * getTracker picks its branch by method name alone.
 */
public class VertxServerInterceptorDefinition extends TracingInterceptorDefinition {
    public VertxServerInterceptorDefinition() {
        super(
                VertxServerInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("io/vertx/core/http/impl/Http1xServerRequest"),
                        new ClassMatcher("io/vertx/core/http/impl/Http1xServerRequestHandler"),
                        new ClassMatcher("io/vertx/core/http/impl/Http1xServerResponse"),
                        new ClassMatcher("io/vertx/core/http/impl/Http1xServerConnection"),
                        new ClassMatcher("io/vertx/ext/web/impl/RoutingContextImpl")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("handleMessage", "(Ljava/lang/Object;)V"),
                        new MethodMatcher("handle", "(Lio/vertx/core/http/HttpServerRequest;)V"),
                        new MethodMatcher("end", "(Lio/vertx/core/buffer/Buffer;Lio/vertx/core/impl/future/PromiseInternal;)V"),
                        new MethodMatcher("fail", "(ILjava/lang/Throwable;)V"),
                        new MethodMatcher("handleException", "(Ljava/lang/Throwable;)V")
                )
        );
    }

    /**
     * A null return means no tracker for this call; every reflection or cast failure is caught,
     * logged and turned into null.
     */
    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        Object request = null, response = null;
        // Only a DefaultHttpRequest message, the request head, starts a root; any other message to
        // handleMessage falls through every branch to the final null.
        if (methodName.equals("handleMessage") && args[0].getClass().getName().equals("io.netty.handler.codec.http.DefaultHttpRequest")) {
            try {
                // getDeclaredField sees only fields declared on the runtime class itself, so a
                // subclass of the connection would throw here and end in the catch.
                Field f = thisObj.getClass().getDeclaredField("requestHandler");
                f.setAccessible(true);
                Object requestHandler = f.get(thisObj);
                // A connection with any other request handler type gets no root tracker; a null
                // handler throws on getClass and is logged below.
                if(!requestHandler.getClass().getName().equals("io.vertx.core.http.impl.Http1xServerRequestHandler")){
                  return null;
                }
                return new VertxServerRootTracker(new HttpPointcutProperties(className,methodName));
            }
            catch (Throwable th){
              JavaAgent.logger.warn("[VertxServerInterceptor] Couldn't create root tracker. Exception while checking request handler type: "+th.getMessage());
              return null;
            }
        } else if (methodName.equals("handle")) {
            try {
                request = args[0];
                // The response is read from the request's private field because it becomes the key
                // for the later end, fail and handleException lookups.
                Field f = request.getClass().getDeclaredField("response");
                f.setAccessible(true);
                response = f.get(request);

                // handle must run while the root tracker from handleMessage is still the current
                // open tracker; otherwise no request tracker is made.
                Tracker currOpenTracker = SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker();
                if(currOpenTracker ==null || !(currOpenTracker instanceof VertxServerRootTracker) || response == null){
                    return null;
                }
                return new VertxServerRequestTracker(new BasicPointcutProperties(className, methodName), request, response, (VertxServerRootTracker) currOpenTracker);
            }
            catch (Throwable th) {
              // After this warning control reaches the shared return null at the end.
              JavaAgent.logger.warn("[VertxServerInterceptor] Exception while creating request tracker : "+th.getMessage());
            }
        } else if (methodName.equals("end")) {
            try {
                // The lookup key is the hash code of the intercepted object, which must be the
                // same response object whose hash code the failure paths use. An entry of another
                // tracker type throws ClassCastException and is logged.
                VertxServerRequestTracker vServerReqTracker = (VertxServerRequestTracker) (AsyncTracerService.getInstance().evictTracker(thisObj.hashCode()));
                if(vServerReqTracker == null){
                    return null;
                }
                return new VertxServerResponseTracker(methodName, vServerReqTracker, args);
            }
            catch (Throwable th){
                JavaAgent.logger.warn("[VertxServerInterceptor] Exception occurred while creating tracker for successful response: "+th.getMessage());
            }

        } else if (methodName.equals("fail")) {
            try {
                // RoutingContext exposes the response through its public response() method, so the
                // same response hash code reaches the tracker store as in the end path.
                Method m = thisObj.getClass().getMethod("response");
                m.setAccessible(true);
                response = m.invoke(thisObj);
                VertxServerRequestTracker vServerReqTracker = (VertxServerRequestTracker) (AsyncTracerService.getInstance().evictTracker(response.hashCode()));
                if (vServerReqTracker != null) {
                    // fail's arguments are (status code, throwable), so index 1 is the cause and
                    // index 0 unboxes to the int status.
                    vServerReqTracker.markFailed((Throwable) args[1], (int)args[0]);
                }
            }
            catch (Throwable th){
                JavaAgent.logger.warn("[VertxServerInterceptor] Exception while handling failure case from RoutingContext: "+th.getMessage());
            }

        } else  if (methodName.equals("handleException")){
            // handleException is matched on every listed class, but only Http1xServerRequest is
            // handled; calls on the others do nothing.
            if (thisObj.getClass().getSimpleName().equals("Http1xServerRequest")) {
                try {
                    Field f = thisObj.getClass().getDeclaredField("response");
                    f.setAccessible(true);
                    response = f.get(thisObj);
                    VertxServerRequestTracker vServerReqTracker = (VertxServerRequestTracker) (AsyncTracerService.getInstance().evictTracker(response.hashCode()));
                    if (vServerReqTracker != null) {
                        // No status code is available here, so 0 is passed.
                        vServerReqTracker.markFailed((Throwable) args[0], 0);
                    }
                }
                catch (Throwable th){
                    JavaAgent.logger.warn("[VertxServerInterceptor] Exception while handling failure case from handleException. "+th.getMessage());
                }
            }
        }
        return null;
    }
}
