/*
 * Handles two points in Spring WebClient requests: building the request, and reading the response.
 * On initRequestBuilder of a request spec, it adds the distributed tracing id header, but only
 * when the thread's config enables distributed tracing. On toEntity, toEntityList or body of a
 * ClientResponse, it digs the originating request out of the response by reflection: first the
 * requestSupplier field, then the second field declared on that supplier's class. It then takes
 * the SpringReactiveExchangeFunctionTracker stored under that request's hash code out of
 * AsyncTracerService and marks it completed with the response. Failures take the other route,
 * through wrapException in the exchange-function interceptor, which also evicts by request hash
 * code. Each request is therefore closed at most once, by whichever path takes its tracker out
 * first. This method never returns a tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.async.SpringReactiveExchangeFunctionTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SpringReactiveWebClientInterceptorDefinition extends TracingInterceptorDefinition {

    /**
     * toEntity and toEntityList share these two descriptors, one taking a Class and one taking a
     * ParameterizedTypeReference.
     */
    public static final String[] ENTITY_METHOD_DESC = new String[]{"(Ljava/lang/Class;)Lreactor/core/publisher/Mono;","(Lorg/springframework/core/ParameterizedTypeReference;)Lreactor/core/publisher/Mono;"};
    public SpringReactiveWebClientInterceptorDefinition() {
        super(SpringReactiveWebClientInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("org/springframework/web/reactive/function/client/WebClient$RequestBodyUriSpec"),
                        new InterfaceTypeMatcher("org/springframework/web/reactive/function/client/ClientResponse")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("initRequestBuilder", "()Lorg/springframework/web/reactive/function/client/ClientRequest$Builder;"),
                        new MethodMatcher("toEntity", ENTITY_METHOD_DESC),
                        new MethodMatcher("toEntityList", ENTITY_METHOD_DESC),
                        new MethodMatcher("body", "(Lorg/springframework/web/reactive/function/BodyExtractor;)Ljava/lang/Object;")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (methodName.equals("initRequestBuilder")) {
            // The intercepted spec object itself is passed in, and its headers are changed before
            // the request is built.
            setDTHeaderInRequest(thisObj);
        } else {
            // Every other matched method is a ClientResponse body read, which closes the exchange
            // tracker.
            Object inserterRequest = null;
            try {
                Field f = thisObj.getClass().getDeclaredField("requestSupplier");
                f.setAccessible(true);
                Object requestSupplier = f.get(thisObj);
                // This relies on the order reflection reports for the supplier's declared fields
                // and takes index 1. A supplier with fewer than two fields throws, and the throw
                // is caught below.
                Field[] supplierFields = requestSupplier.getClass().getDeclaredFields();
                supplierFields[1].setAccessible(true);
                inserterRequest = supplierFields[1].get(requestSupplier);
            } catch (Throwable th) {
                // On failure the method returns without evicting, so the stored tracker stays in
                // place.
                JavaAgent.logger.warn("[ReactiveWebClient] Exception occured when trying to get object of " + thisObj.getClass().getSimpleName() + ": " + th.getMessage());
                return null;
            }

            //get exchange function tracker and completed it
            SpringReactiveExchangeFunctionTracker storedExchangeFuncTracker = (SpringReactiveExchangeFunctionTracker) AsyncTracerService.getInstance().evictTracker(inserterRequest.hashCode());
            // Null when no tracker is stored under this request, for example when wrapException
            // already closed it.
            if (storedExchangeFuncTracker != null) {
                JavaAgent.logger.debug("[ReactiveWebClient] Marking completed for " + storedExchangeFuncTracker.getTrackerSignature());
                // The ClientResponse itself is recorded as the completion result.
                storedExchangeFuncTracker.markCompleted(thisObj);
            }
            inserterRequest = null;
        }

        return null;
    }


    /**
     * Works only on an object that declares a headers field on its own class. When that field is
     * null, it uses the object's own declared getHeaders method instead.
     */
    public void setDTHeaderInRequest(Object requestObject) {
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // Does nothing when the thread has no config or distributed tracing is disabled.
            if (seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()) {
                Class<?> requestClass = requestObject.getClass();
                Field f = requestClass.getDeclaredField("headers");
                f.setAccessible(true);
                Object headerObj = f.get(requestObject);
                if (headerObj == null) {
                    Method m = requestClass.getDeclaredMethod("getHeaders");
                    m.setAccessible(true);
                    headerObj = m.invoke(requestObject);
                }
                // If both the field and getHeaders give null, this throws, and the outer catch
                // only logs it.
                Class<?> clz = headerObj.getClass();
                // The headers object must have a public add(String, String) method; the header
                // name and the value from the agent config are passed to it.
                Method m = clz.getMethod("add", new Class[]{String.class, String.class});
                m.setAccessible(true);
                m.invoke(headerObj, new Object[]{"X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId()});
                JavaAgent.logger.debug("[DistributedTracing] Outgoing request id added to header Reactive WebClient request.");
            }
        } catch (Exception e) {
            // Any Exception is logged as a warning, and the request goes ahead without the header.
            JavaAgent.logger.log(Level.WARN, "[ReactiveWebClient] Unable to set DT header in request. Exception: " + e.getMessage());
        }
    }
}
