/*
 * Caller-side async root for a Vert.x server request that passes all request and response data
 * collection to a shared VertxServerRootTracker. The constructor has the root tracker wrap the
 * request and response, then registers the response as the callback object. markCompleted and
 * markFailed forward the completion or failure to the root tracker: response status, bytes written
 * and headers on success, and error and status on failure.
 */
package com.calvodex.apminsight.agent.trackers.vertx;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;

public class VertxServerRequestTracker extends CallerAsyncRootTracker {

    private VertxServerRootTracker vertxServerRootTracker;

    public VertxServerRequestTracker(PointcutProperties pointcutProperties, Object request, Object response, VertxServerRootTracker vertxServerRootTracker) {
        // Null target and arguments are passed because the request and response arrive as explicit
        // parameters instead.
        super(pointcutProperties, null, null);
        this.isLeafTracker = false;
        this.vertxServerRootTracker = vertxServerRootTracker;
        // This must run before markCompleted, because it creates the response wrapper that
        // markCompleted later reads through getResponse.
        this.vertxServerRootTracker.initiateReqTracking(request, response);
        setCallbackObj(response);
    }

    public VertxServerRootTracker getVertxServerRootTracker() {
        return this.vertxServerRootTracker;
    }

    public void markCompleted() {
        // The root's wrapped response is the completion object, matching the raw response
        // registered as the callback in the constructor.
        super.markCompleted(vertxServerRootTracker.getResponse());
        vertxServerRootTracker.setBytesOut();
        vertxServerRootTracker.setStatusCode();
        vertxServerRootTracker.captureResponseHeaders();
    }

    public void markFailed(Throwable th, int sc) {
        super.markFailed(th);
        vertxServerRootTracker.setError(th);
        // A code of 0 means the caller supplied none, so the root reads the status from the
        // response; any other value overrides it.
        if(sc == 0) {
            vertxServerRootTracker.setStatusCode();
        }
        else {
            vertxServerRootTracker.setStatusCode(sc);
        }
    }

    public void setStatusCode() {
        vertxServerRootTracker.setStatusCode();
    }

    public void setStatusCode(int sc) {
        vertxServerRootTracker.setStatusCode(sc);
    }

}
