/*
 * Traces Spring WebClient exchanges at the ExchangeFunction level. Each exchange call returns a
 * new SpringReactiveExchangeFunctionTracker. When wrapException runs, the tracker stored in
 * AsyncTracerService under the hash code of its ClientRequest argument is taken out and marked
 * failed with the given Throwable. The success path is handled elsewhere: the WebClient
 * interceptor takes out the same tracker type when the response body is read. A tracker is found
 * only if it was stored under that same request's hash code.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.async.SpringReactiveExchangeFunctionTracker;

public class SpringReactiveExchangeFunctionInterceptorDefinition extends TracingInterceptorDefinition {

    public SpringReactiveExchangeFunctionInterceptorDefinition() {
        super(SpringReactiveExchangeFunctionInterceptorDefinition.class.getName(),
                new InterfaceTypeMatcher("org/springframework/web/reactive/function/client/ExchangeFunction"),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("exchange", "(Lorg/springframework/web/reactive/function/client/ClientRequest;)Lreactor/core/publisher/Mono;"),
                        new MethodMatcher("wrapException", "(Ljava/lang/Throwable;Lorg/springframework/web/reactive/function/client/ClientRequest;)Lreactor/core/publisher/Mono;")));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // A tracker is created for every exchange, with no check for one already open on the
        // thread.
        if (methodName.equals("exchange")) {
            HttpClientPointcutProperties p = new HttpClientPointcutProperties(className, methodName);
            SpringReactiveExchangeFunctionTracker exchangeFunctionTracker = new SpringReactiveExchangeFunctionTracker(p, thisObj, args);
            return exchangeFunctionTracker;

        } else if (methodName.equals("wrapException")) {

            //get exchange function tracker and mark is as failed
            SpringReactiveExchangeFunctionTracker storedExchangeFuncTracker = (SpringReactiveExchangeFunctionTracker) AsyncTracerService.getInstance().evictTracker(args[1].hashCode());
            // A null result means no tracker was stored for this request, or it was already
            // closed, so nothing is marked.
            if (storedExchangeFuncTracker != null) {
                JavaAgent.logger.debug("[ReactiveWebClient] Marking failed for " + storedExchangeFuncTracker.getTrackerSignature());
                storedExchangeFuncTracker.markFailed((Throwable) args[0]);
            }
        }

        // Neither branch returns its tracker from this method except exchange.
        return null;
    }
}
