/*
 * Reads an intercepted Netty request once, in its constructor, and copies what it finds onto the
 * given ChannelDuplexTracker. The request is wrapped in a NettyRequest, and the parent gets the
 * request, URI, method and, depending on the default context's web sequence config, the query
 * string and captured headers. The wrapper is then cleared so that only the parent keeps it.
 */
package com.calvodex.apminsight.agent.trackers.netty;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;

public class NettyServerTracker extends WebSeqRootTracker{

    private ChannelDuplexTracker parentTracker;

    public NettyServerTracker(PointcutProperties pointcut, Object requestObj, ChannelDuplexTracker channelDuplexTracker){
        super(pointcut, requestObj, null);
        this.parentTracker = channelDuplexTracker;
        // httpReq must be set before both helpers run, since both read it; it is cleared only
        // after they finish.
        this.httpReq=new NettyRequest(requestObj);
        setBasicHttpInfoinParent();
        setAdditionalHttpInfoinParent();
        this.parentTracker.setDTReqHeaderPresence();
        this.httpReq = null;
    }

    /**
     * The parent receives the request before its URI and method are read, so a failure reading the
     * URI still leaves the request attached.
     */
    private void setBasicHttpInfoinParent() {
        try {
            this.parentTracker.setHttpReq(this.httpReq);
            this.parentTracker.setUnnormalizedSeqName(this.httpReq.getRequestURI());
            this.parentTracker.setHttpMethod(this.httpReq.getMethod());
        } catch (Throwable th) {
            JavaAgent.logger.warn("[NettyServerTracker] Exception in setBasicHttpInfoinParent : " + th.getMessage()); // No I18N
        }
    }

    private void setAdditionalHttpInfoinParent(){
        try{
            // Settings come from the default context, not from any context tied to this request.
            WebSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
            if (config.isRecordSequenceTraceInputParams()) { 
                // Splits on '?'. For example, "/orders?id=7" renames the sequence to "/orders" and
                // stores "id=7" as the query string. Without '?', the name is set again unchanged.
                String[] reqParts = this.parentTracker.getUnnormalizedSeqName().split("\\?");  // No I18N
                this.parentTracker.setUnnormalizedSeqName(reqParts[0]);
                if (reqParts.length > 1) {
                    this.parentTracker.setQueryString(reqParts[1]);         
                }
            }
            if(config.isCaptureHttpHeadersEnabled()){
                this.parentTracker.setHttpHeaders(httpReq.recordHeaders(config.getExcludeHttpHeadersPattern()));
            }
        }catch(Throwable th){
            JavaAgent.logger.warn("[NettyServerTracker] Exception in setAdditionalHttpInfoinParent "+th.getMessage());
        }
    }
}
