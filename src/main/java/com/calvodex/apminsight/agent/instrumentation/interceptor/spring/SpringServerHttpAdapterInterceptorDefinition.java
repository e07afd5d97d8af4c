/*
 * Traces Spring WebFlux requests in two steps. A call to HttpWebHandlerAdapter.handle opens a
 * SpringServerHttpAdapterTracker tied to the ChannelDuplexTracker already at the root of the
 * current sequence. A later applyStatusCode call on a response object completes it. The two steps
 * meet through AsyncTracerService, where the completion side looks the tracker up by the response
 * object's hash code; only the handle step ever returns a tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.netty.ChannelDuplexTracker;
import com.calvodex.apminsight.agent.trackers.spring.SpringServerHttpAdapterTracker;

public class SpringServerHttpAdapterInterceptorDefinition extends TracingInterceptorDefinition {

    public SpringServerHttpAdapterInterceptorDefinition() {
        super(SpringServerHttpAdapterInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("org/springframework/web/server/adapter/HttpWebHandlerAdapter"),
                        new ClassTypeMatcher("org/springframework/http/server/reactive/AbstractServerHttpResponse")
                ), null, new ManyMethodMatcher(
                        new MethodMatcher("handle", "(Lorg/springframework/http/server/reactive/ServerHttpRequest;Lorg/springframework/http/server/reactive/ServerHttpResponse;)Lreactor/core/publisher/Mono;"),
                        new MethodMatcher("applyStatusCode", "()V")
                    )
        );
    }
    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // The handle path only joins an existing transaction. If none is active, or its root
        // tracker is not a ChannelDuplexTracker, no tracker is created and control falls through
        // to the final return null.
        if (methodName.equals("handle")) {
            ChannelDuplexTracker channelDuplexTracker = null;
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            if (seqSpace.isActiveTransaction() && seqSpace.getRootTracker() instanceof ChannelDuplexTracker) {
                channelDuplexTracker = (ChannelDuplexTracker) seqSpace.getRootTracker();
                return new SpringServerHttpAdapterTracker(new BasicPointcutProperties(className, methodName),
                        args, channelDuplexTracker);
            }
        } else {
            // This branch runs for applyStatusCode, so thisObj is the response. The caller's
            // tracker is fetched through evictTracker using thisObj.hashCode() as the key, and
            // when nothing is stored under that key the call is ignored.
            SpringServerHttpAdapterTracker callerTracker = (SpringServerHttpAdapterTracker) AsyncTracerService.getInstance().evictTracker(thisObj.hashCode());
            if (callerTracker != null) {
                callerTracker.markCompleted(thisObj);
            }
        }
        // Null means no new tracker for this call, which is always the outcome for
        // applyStatusCode.
        return null;
    }
}
