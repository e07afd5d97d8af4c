/*
 * Void tracker whose exit finalizes the linked Vert.x request tracker, marking it complete and
 * then releasing the root tracker's response wrapper.
 */
package com.calvodex.apminsight.agent.trackers.vertx;

import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

public class VertxServerResponseTracker extends DefaultTracker implements VoidTracker {
    private VertxServerRequestTracker vertxServerRequestTracker;

    public VertxServerResponseTracker(String methName, VertxServerRequestTracker vServerReqTracker, Object[] args) {
        super(null, null, null); //passing null as pointcutproperties; completion is reported through #VertxServerRequestTracker.
        this.vertxServerRequestTracker = vServerReqTracker;
    }

    @Override
    protected void quit() {
        super.quit();
        vertxServerRequestTracker.markCompleted();
        // The reference must be cleared only after markCompleted, because markCompleted reads the
        // status, bytes and headers through that response. Afterwards the root's response-reading
        // setters log instead of reading, and captureResponseHeaders returns early.
        vertxServerRequestTracker.getVertxServerRootTracker().setResponseAsNull();
    }
}
