package com.calvodex.apminsight.agent.trackers.micronaut;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.WebSeqResponseCodeTracker;

/**
 * Web root at Micronaut's Netty request handler (channelRead0; args[1] is the request). The
 * response is handed over when the final response is written; a request that closes without it
 * is dropped from the sequence.
 */
public class MicronautNettyTracker extends WebSeqResponseCodeTracker {

    private Object httpResponseObj;
    private boolean isTrackingComplete = false;

    public MicronautNettyTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    public void setHttpResponseObj(Object httpResponseObj) {
        this.httpResponseObj = httpResponseObj;
    }

    public void setTrackingComplete(boolean isTrackingComplete) {
        this.isTrackingComplete = isTrackingComplete;
    }

    public boolean isTrackingComplete() {
        return isTrackingComplete;
    }

    @Override
    protected void quit() {
        // Status and bytes are read from the response handed over, when no response was set.
        if (httpResp == null && httpResponseObj != null) {
            httpResp = new MicronautHttpResponse(httpResponseObj);
        }
        super.quit();
        httpResponseObj = null;
    }
}
