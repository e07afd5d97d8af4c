/*
 * Caller async root for Spring's server HTTP adapter running on Netty, reported as a WEB_HTTP
 * sequence. It registers args[1] as its callback object. On completion it reads the raw status
 * code from the completed object and passes it to the Netty root tracker. It then follows the
 * response and nettyResponse fields to set the distributed trace response header there.
 */
package com.calvodex.apminsight.agent.trackers.spring;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.netty.ChannelDuplexTracker;
import com.calvodex.apminsight.agent.trackers.netty.NettyResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SpringServerHttpAdapterTracker extends CallerAsyncRootTracker {
    private ChannelDuplexTracker nettyRootTracker;

    public SpringServerHttpAdapterTracker(PointcutProperties pointcutProperties, Object[] args, ChannelDuplexTracker nettyRootTracker) {
        super(pointcutProperties, null, null);
        // When null is passed the field stays null, and getStatusCode skips the update.
        if(nettyRootTracker != null){
            this.nettyRootTracker = nettyRootTracker;
        }
        // args must hold at least two elements.
        setCallbackObj(args[1]);
    }

    public SequenceType getSequenceType() {
        return SequenceType.WEB_HTTP;
    }

    public void markCompleted(Object thisObj) {
        super.markCompleted(thisObj);
        // The status code is read before the response header, each in its own try, so a failure in
        // one does not block the other.
        getStatusCode(thisObj);
        try {
            Field f = thisObj.getClass().getDeclaredField("response");
            f.setAccessible(true);
            Object responseObj = f.get(thisObj);
            f = responseObj.getClass().getDeclaredField("nettyResponse");
            f.setAccessible(true);
            NettyResponse nettyResponse = new NettyResponse(f.get(responseObj));
            nettyRootTracker.setDTResponseHeader(nettyResponse);
            // Once the header is set, the request reference on the Netty root tracker is cleared.
            nettyRootTracker.setHttpReq(null);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[SpringServerHttpAdapter] Unable to get response object. Exception: "+th.getMessage());
        }
    }

    private void getStatusCode(Object thisObj) {
        try {
                Method m = thisObj.getClass().getMethod("getRawStatusCode");
                m.setAccessible(true);
                int statusCode = (int) m.invoke(thisObj);
                if (nettyRootTracker != null) {
                    nettyRootTracker.setStatusCode(statusCode);
                }
            } catch (Throwable th) {
                JavaAgent.logger.warn("[SpringServerHttpAdapter] Unable to get status code. Exception: "+ th.getLocalizedMessage());
            }
    }

    public String getTrackerSignature(){
        // The signature is the common prefix followed by the pointcut's signature.
        return getTrackerSignaturePrefix() + this.pointcutProperties.getSignature();
    }
}
