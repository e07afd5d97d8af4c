/*
 * Tracks the server-side source handler of an incoming request, reusing the Apache NIO request
 * tracker with its extra flag set to false. When the handler exits, it registers the request as
 * its callback object. The nested worker tracker is the callee-side async root and is built from
 * that caller tracker.
 */
package com.calvodex.apminsight.agent.trackers.synapse;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.async.apache.nio.ApacheNioHttpRequestTracker;

public class SynapseSourceHandlerTracker extends ApacheNioHttpRequestTracker {

    public SynapseSourceHandlerTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args, false);
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        // This runs after the parent's quit, and it uses the request field that the parent tracker
        // holds.
        setCallbackObj(request);
    }

    @Override
    public String getTrackerSignature() {
        // The configured pointcut signature replaces any signature the parent would build.
        return pointcutProperties.getSignature();
    }

    public static class SynapseServerWorkerTracker extends CalleeAsyncRootTracker {
        public SynapseServerWorkerTracker(PointcutProperties pointcutProperties, CallerAsyncRootTracker callerTracker) {
            super(pointcutProperties, callerTracker);
        }
    }
}
