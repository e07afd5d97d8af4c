package com.calvodex.apminsight.agent.instrumentation.interceptor.reactor;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.BlockingSpringWebClientTracker;

/**
 * Traces Spring WebClient requests that the caller waits for with Mono.block. retrieve or exchange
 * on the request spec records the spec for the calling thread; the next block on that thread takes
 * it and becomes an HTTP call tracker named from the spec's URI and method.
 */
public class BlockingReactorPublisherInterceptorDefinition extends TracingInterceptorDefinition {

    private static final String BLOCK_METHOD = "block";

    /**
     * The request spec of the last retrieve or exchange on this thread, not yet taken by a block.
     */
    private static final ThreadLocal<Object> REQUEST_SPEC = new ThreadLocal<Object>();

    public BlockingReactorPublisherInterceptorDefinition() {
        super(BlockingReactorPublisherInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("reactor/core/publisher/Mono"),
                        new InterfaceTypeMatcher("org/springframework/web/reactive/function/client/WebClient$RequestBodyUriSpec")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher(BLOCK_METHOD, new String[]{"()Ljava/lang/Object;", "(Ljava/time/Duration;)Ljava/lang/Object;"}),
                        new MethodMatcher("/retrieve|exchange|exchangeToMono|exchangeToFlux/", "/.*/")
                ));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (!methodName.equals(BLOCK_METHOD)) {
            // A request is being prepared: keep its spec for the block that may follow.
            REQUEST_SPEC.set(thisObj);
            return null;
        }
        Object requestSpec = REQUEST_SPEC.get();
        // A block with no WebClient request before it is not an HTTP call.
        if (requestSpec == null) {
            return null;
        }
        REQUEST_SPEC.remove();
        return new BlockingSpringWebClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args, requestSpec);
    }
}
