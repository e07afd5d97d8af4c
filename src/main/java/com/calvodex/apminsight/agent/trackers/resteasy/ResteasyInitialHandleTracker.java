/*
 * Caller side of the RESTEasy async handoff: it registers args[0] as the callback object and
 * relays status codes from its callee trackers to the server handler root tracker it was given.
 */
package com.calvodex.apminsight.agent.trackers.resteasy;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;

public class ResteasyInitialHandleTracker extends CallerAsyncRootTracker {

    /**
     * May be null, in which case setStatusCodeforRoot does nothing.
     */
    ResteasyRectiveServerHandlerTracker resteasyRectiveServerHandlerTracker = null;

    public ResteasyInitialHandleTracker(com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties pointcutProperties, Object thiz, Object[] args,ResteasyRectiveServerHandlerTracker resteasyRectiveServerHandlerTracker) {
        super(pointcutProperties, thiz, args);
        this.resteasyRectiveServerHandlerTracker = resteasyRectiveServerHandlerTracker;
        // Requires a non-empty args array.
        setCallbackObj(args[0]);
    }

    public void setStatusCodeforRoot(int statusCode){
        if(this.resteasyRectiveServerHandlerTracker != null){
            this.resteasyRectiveServerHandlerTracker.setStatusCode(statusCode);
        }
    }
}
