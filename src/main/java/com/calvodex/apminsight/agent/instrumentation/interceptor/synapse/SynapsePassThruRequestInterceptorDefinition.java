/*
 * Traces requests through Synapse's pass-through HTTP transport, joining the server-side and
 * client-side halves of one message through AsyncTracerService. There, trackers are looked up by
 * the hash code of a request, message context or connection. getTracker picks a tracker first by
 * class-name suffix and then by method name. SourceHandler and ServerWorker calls handle the
 * incoming request, sendRequestContent starts an outgoing client call, and submitRequest and
 * TargetHandler requestReady attach the client connection as a callback. Other TargetHandler
 * methods continue the client-call tracker on the response, and any other matched method gets a
 * plain MethodTracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.synapse;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.async.apache.nio.ApacheNioHttpRequestTracker;
import com.calvodex.apminsight.agent.trackers.synapse.SynapsePassThruClientCallTracker;
import com.calvodex.apminsight.agent.trackers.synapse.SynapseSourceHandlerTracker;

import java.lang.reflect.Method;

public class SynapsePassThruRequestInterceptorDefinition extends TracingInterceptorDefinition {

    public SynapsePassThruRequestInterceptorDefinition() {
        super(SynapsePassThruRequestInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("org/apache/synapse/transport/passthru/PassThroughHttpSender"), new ClassMatcher("org/apache/synapse/transport/passthru/DeliveryAgent"),
                        new ClassMatcher("org/apache/synapse/transport/passthru/ServerWorker"), new ClassMatcher("org/apache/synapse/transport/passthru/SourceHandler"),new ClassMatcher("org/apache/synapse/transport/passthru/TargetHandler")),null
                        , new ManyMethodMatcher(new MethodMatcher("run", "()V"), new MethodMatcher("sendRequestContent", "(Lorg/apache/axis2/context/MessageContext;Lorg/apache/axis2/addressing/EndpointReference;)V")
                        , new MethodMatcher("submitResponse", "(Lorg/apache/axis2/context/MessageContext;)V"), new MethodMatcher("submitRequest", "(Lorg/apache/http/nio/NHttpClientConnection;Lorg/apache/http/conn/routing/HttpRoute;Lorg/apache/axis2/context/MessageContext;)V"),
                        new MethodMatcher("requestReceived", "(Lorg/apache/http/nio/NHttpServerConnection;)V"),new MethodMatcher("responseReady", "(Lorg/apache/http/nio/NHttpServerConnection;)V"),               
                        new MethodMatcher("requestReady", "(Lorg/apache/http/nio/NHttpClientConnection;)V"),new MethodMatcher("responseReceived", "(Lorg/apache/http/nio/NHttpClientConnection;)V"))
        );
    }

    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        try {
            BasicPointcutProperties bp = new BasicPointcutProperties(className, methodName);

            // A suffix check, so any matched class whose name ends this way takes this branch.
            // requestReceived starts the server-side tracker, and every other matched
            // SourceHandler method, such as responseReady, gets a server response tracker.
            if (className.endsWith("SourceHandler")) {
                if (methodName.equals("requestReceived")) {
                    return new SynapseSourceHandlerTracker(bp, thisObj, args);
                } else {
                    return new ApacheNioHttpRequestTracker.ApacheNioHttpServerResponseTracker(bp, thisObj, args);
                }
            } else if (className.endsWith("ServerWorker")) {
                try {
                    // getMethod finds public methods only. The object reached through
                    // getSourceRequest and then getRequest supplies the hash code used as the
                    // lookup key.
                    Method m = thisObj.getClass().getMethod("getSourceRequest");
                    Object req = m.invoke(thisObj);
                    m = req.getClass().getMethod("getRequest");
                    req = m.invoke(req);
                    SynapseSourceHandlerTracker t = AsyncTracerService.getInstance().evictTracker(req.hashCode());
                    return t != null ? new CalleeAsyncRootTracker(bp, t) : null;
                } catch (Throwable th) {
                    // After a reflection failure, control falls through to the method-name checks
                    // below, so the call ends with a MethodTracker unless its name matches one of
                    // them.
                    JavaAgent.logger.warn("[SynapseServer] Unable to get caller tracker for server worker. Exception: ", th);
                }
            }
            if (methodName.equals("sendRequestContent")) {
                // Client calls use HttpClientPointcutProperties in place of the basic properties
                // made above.
                bp = new HttpClientPointcutProperties(className, methodName);
                return new SynapsePassThruClientCallTracker(bp, thisObj, args);
            } else if (methodName.equals("submitRequest")) {
                // Per the matched descriptor, args[2] is the MessageContext whose hash code is the
                // key and args[0] is the NHttpClientConnection set as callback. Null is returned,
                // so submitRequest itself gets no tracker.
                CallerAsyncRootTracker t = AsyncTracerService.getInstance().evictTracker(args[2].hashCode());
                if (t != null) {
                    t.setCallbackObj(args[0]);
                }
                return null;
            } else if (className.endsWith("TargetHandler")) {
                if (methodName.equals("requestReady")) {
                    // Here the connection, args[0], is both the lookup key and the callback
                    // object.
                    CallerAsyncRootTracker t = AsyncTracerService.getInstance().evictTracker(args[0].hashCode());
                    if (t != null) {
                        t.setCallbackObj(args[0]);
                    }
                    return null;
                } else {
                    // Any other matched TargetHandler method, such as responseReceived, takes the
                    // client-call tracker kept under the connection's hash code, sets its status
                    // from that connection and continues it as the callee side. Without one,
                    // nothing is traced.
                    SynapsePassThruClientCallTracker t = AsyncTracerService.getInstance().evictTracker(args[0].hashCode());
                    if (t != null) {
                        t.setStatus(args[0]);
                        return new CalleeAsyncRootTracker(bp, t);
                    }
                    return null;
                }
            }
            // Reached for matched methods that no branch above handles, for example
            // submitResponse.
            return new MethodTracker(bp, thisObj, args);
        } catch (Throwable th) {
            JavaAgent.logger.warn("Exception in SynapsePassThruInterceptor. Exception: "+th.getMessage(), th);
        }
        // Reached only when an exception escaped the branches above and was logged.
        return null;
    }

}
