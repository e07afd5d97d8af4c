/*
 * Tracks one Apache NIO HTTP exchange, which is either an outgoing client request (a leaf tracker
 * in a background sequence) or an incoming server request (a web sequence). It reads everything
 * from the connection object by reflection. The constructor takes the request from the connection
 * and fills in the URL, the method and the distributed-tracing state, and quit retries this if the
 * request was not available yet. When no response exists at quit, the connection is handed to
 * setCallbackObj. The nested response tracker later fetches this tracker from AsyncTracerService
 * under the connection's hash code, passes it the response, and marks it completed or failed.
 */
package com.calvodex.apminsight.agent.trackers.httpclient.async.apache.nio;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.HTTPMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpClientTrackerUtil;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONValue;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApacheNioHttpRequestTracker extends CallerAsyncRootTracker {

    /**
     * Raw URI text from the request line. Null means it could not be read: the sequence name then
     * becomes "unknown" and both signature methods fall back to the parent's signature.
     */
    private String httpUrl;
    private String method, dtData;
    /**
     * Zero means no status has been read yet; getContextualMetrics and the client signature leave
     * the status out in that case.
     */
    private int statusCode;
    /**
     * For a client, isDTSetInRequest is true when the tracing-id header was written into the
     * outgoing request. For a server, it is true when the incoming request carried an id equal to
     * this agent's configured id. It gates the response-side header work in setResponseObject.
     */
    private boolean isDTSetInRequest, isClientCall;
    /**
     * conn is args[0]; quit hands it to setCallbackObj and clears it when no response is present
     * yet.
     */
    protected Object conn, request, response;

    public ApacheNioHttpRequestTracker ( PointcutProperties pointcutProperties, Object thiz, Object[] args, boolean isClientCall ) {
        super(pointcutProperties, thiz, args);
        this.isClientCall = isClientCall;
        // Only client calls are leaf trackers.
        isLeafTracker = isClientCall;
        conn = args[0];
        try{
            Method m = conn.getClass().getMethod("getHttpRequest");
            // setAccessible lets the public method be invoked even when the runtime class of the
            // connection is not public.
            m.setAccessible(true);
            request = m.invoke(conn);
            if( request != null){
                fetchRequestInfo(request);
            }
        }catch (Throwable th){
            // Any failure, including one inside fetchRequestInfo, leaves httpUrl null so the
            // sequence is named "unknown"; construction itself does not fail here.
            httpUrl = null;
            JavaAgent.logger.warn("[ApacheNioHttpServerTracker] Unable to construct the http url. Exception: " + th.getMessage(),th);

        }
    }

    @Override
    protected String assignSequenceName(){
        // Example: for httpUrl "/orders/42" the raw text is kept as the unnormalized name, and
        // seqName is whatever SequenceURINormalizer returns for it.
        if( httpUrl == null) seqName = "unknown";
        else{
            unnormalizedSeqName = httpUrl;
            seqName = SequenceURINormalizer.normalizeURI(unnormalizedSeqName);
        }

        // hasMetric is set on both branches, so generateMetric always returns true afterwards.
        hasMetric = true;
        return seqName;
    }

    @Override
    public SequenceType getSequenceType(){
        return isClientCall ? SequenceType.BACKGROUND : SequenceType.WEB_HTTP;
    }

    private void fetchRequestInfo(Object request) throws Exception{
        Method m = request.getClass().getMethod("getRequestLine");
        Object requestLine = m.invoke(request);
        // seqName briefly holds the raw URL until assignSequenceName replaces it with the
        // normalized form.
        seqName = httpUrl = getRequestUrl(requestLine);
        method = getHttpMethod(requestLine);
        // URL and method are read first so that the trace log in setDTHeaderInRequest can print
        // httpUrl.
        isDTSetInRequest = isClientCall ? setDTHeaderInRequest(request) : getDTHeaderFromRequest(request);
    }

    @Override
    public void quit(int opcode, Object returnValue){
        super.quit(opcode, returnValue);
        if( request == null){
            try{
                Method m = conn.getClass().getMethod("getHttpRequest");
                m.setAccessible(true);
                request = m.invoke(conn);
                if( request != null){
                    fetchRequestInfo(request);
                }
            }catch (Throwable th){
                httpUrl = null;
                JavaAgent.logger.warn("[ApacheNioHttpServerTracker] Unable to construct the http url. Exception: " + th.getMessage(),th);

            }
        }
        // With no response the exchange is still in flight, so the connection goes to
        // setCallbackObj and the local reference is dropped; otherwise the status is read now.
        if( response == null){
            setCallbackObj(conn);
            conn = null;
        } else{
            statusCode = getStatusCode(response);
        }
    }

    @Override
    protected void quit(){
        super.quit();
        if( response != null){
            response = null;
        }
    }

    public String getRequestUrl( Object requestObject ) {
        try{
            Method getURI = requestObject.getClass().getMethod("getUri");
            getURI.setAccessible(true);
            // Concatenating with "" turns a null URI into the text "null" instead of throwing.
            return getURI.invoke(requestObject)+"";

        } catch( Throwable th ){
            JavaAgent.logger.log(Level.WARN,"[ApacheNioHttpRequest] Unable to get request URL. "+th.getMessage());
        }
        // On failure the current field value is returned, which is null before any successful
        // read.
        return httpUrl;
    }

    public String getHttpMethod( Object requestObject ) {
        try{
            Class<?> clz = requestObject.getClass();
            Method m = clz.getMethod("getMethod");
            m.setAccessible(true);
            // A null return from getMethod raises an exception here, which the catch turns into
            // the previous method value.
            return m.invoke(requestObject).toString();
        }catch( Throwable th ){
            JavaAgent.logger.warn("[ApacheNioHttpRequest] Unable to get request type. "+th);
        }
        return method;
    }

    public int getStatusCode( Object respObj ) {
        try{
            Method m = respObj.getClass().getMethod("getStatusLine");
            Object statusline = m.invoke(respObj);
            m = statusline.getClass().getMethod("getStatusCode");
            // The boxed Integer is unboxed. Any failure, including a null response, returns the
            // previously stored code (0 initially).
            return (Integer)m.invoke(statusline);
        } catch( Throwable th ){
            JavaAgent.logger.warn("[ApacheNioHttpServer] Unable to get status code. "+th);
        }
        return statusCode;
    }

    /**
     * Called by the response tracker. The status is read first; header handling happens only if
     * the request side was traced: a client reads the DT-data header, a server writes it.
     */
    public void setResponseObject( Object response ){
        this.response = response;
        statusCode = getStatusCode(response);
        if( isDTSetInRequest){
            if( isClientCall ){
                getDTHeaderFromResponse(response);
            } else{
                setDTHeaderInResponse(response);
            }
        }
    }

    public boolean setDTHeaderInRequest(Object requestObject){
        boolean isHeaderSet = false;
        try{
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // The header is added only when the config of the current thread's SequenceSpace
            // enables distributed tracing. Otherwise false is returned and the later
            // response-header step is skipped.
            if(seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()){
                Class<?> reqClass = requestObject.getClass();
                Method m = reqClass.getMethod("setHeader", String.class, String.class);
                m.invoke(requestObject, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
                isHeaderSet = true;
                JavaAgent.logger.trace("[ApacheNioHttpClient] Outgoing request id added to header " + httpUrl);
            }

        } catch (Exception e){
            JavaAgent.logger.log(Level.WARN, "Unable to set DT header in request. Exception: "+e.getMessage());
        }

        return isHeaderSet;
    }

    public String getDTHeaderFromResponse( Object respObj ){
        try{
            Class<?> respClass = respObj.getClass();
            Method m = respClass.getMethod("getFirstHeader", String.class);
            m.setAccessible(true);
            Object header = m.invoke(respObj, "X-Site24x7-DT-Data");
            // If the response has no DT-data header, the field keeps its earlier value.
            if( header != null){
                m = header.getClass().getMethod("getValue");
                dtData = (String) m.invoke(header);
            }
        }catch( Throwable th){
            JavaAgent.logger.warn("[ApacheNioHttpClient] Exception while reading response header. " + th.getMessage());
        }

        return dtData;
    }

    private boolean getDTHeaderFromRequest( Object request ){
        try{
            Method m = request.getClass().getMethod("getFirstHeader", String.class);
            m.setAccessible(true);
            Object header = m.invoke(request, "X-Site24x7-Id");
            String id = null;
            if( header != null){
                // getFirstHeader yields a header object; its value holds the id
                id = (String) header.getClass().getMethod("getValue").invoke(header);
            }
            // A missing header gives a null id, which never equals the configured id. Any
            // reflection error also yields false.
            return JavaAgent.getInstance().agentConfig.getDistributedTracingId().equals(id);
        }catch( Throwable th){
            return false;
        }
    }

    private void setDTHeaderInResponse(Object response){
        if(response == null) return;
        try{
            Method m = response.getClass().getMethod("setHeader", String.class, String.class);
            m.setAccessible(true);
            // This local map shadows the dtData field. It is serialized to JSON holding the start
            // time, the sequence namespace and the instance id.
            Map<String, Object> dtData = new HashMap<String, Object>();
            dtData.put("s_time", startTime);
            dtData.put("t_name", getSequenceNameSpace());
            dtData.put("instance_id", ContextInfoManager.getInstance().getDefaultContextInfo().getInstanceID());
            m.invoke(response, "X-Site24x7-DT-Data", JSONObject.toJSONString(dtData));
        }catch( Throwable th ){
            JavaAgent.logger.warn("[ApacheNioHttpServer]Unable to set dt header in response, Exception: "+th.getMessage());
        }
    }

    @Override
    public boolean generateMetric( SequenceHeader seqHeader, int childDuration, MetricData metricData ){
        if( isClientCall ) {
            // The client component entry is keyed by the server address taken from the URL and the
            // remote instance id taken from dtData. It records exclusive time; for example,
            // duration 120 with childDuration 20 gives 100.
            super.generateMetric(seqHeader,childDuration,metricData);
            ((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(), HttpClientTrackerUtil.extractServerAddress(httpUrl), HttpClientTrackerUtil.extractInstanceIdFromDtData(dtData), duration - childDuration, isErroneous());
        } else{
            ((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(), duration - childDuration, isErroneous());
            // A status of 400 or more counts as an Apdex error even without an exception. For
            // example, 404 records the code and an erroneous sample. Otherwise a thrown error
            // marks the sample erroneous, and a clean call is rated against the web sequence's
            // Apdex thresholds.
            if (statusCode >= 400) {
                ((HTTPMetric) metricData).recordHttpRespCode(statusCode);
                ((ApdexMetric) metricData).recordErroneousData(getDuration());
            }
            else if (isErroneous()) {
                ((ApdexMetric) metricData).recordErroneousData(getDuration());
            } else {
                ((ApdexMetric) metricData).recordData(getDuration(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexToleranceThreshold());
            }
        }
        return hasMetric;
    }

    @Override
    public Map<String, Object> getContextualMetrics() {
        // Initial capacity 4 with load factor 1 fits the at most two entries without resizing.
        Map<String, Object> xtraMetrics = new LinkedHashMap<String, Object>(4, 1f);
        xtraMetrics.put("http_method_name", method);
        if (statusCode != 0) {
            xtraMetrics.put("httpcode", statusCode);
        }
        return xtraMetrics;
    }

    @Override
    public Map<String, Object> getMoreData(Map<String, Object> moreData) {
        // dtData is filled only on the client path by getDTHeaderFromResponse; its JSON text is
        // parsed into a map under "dtdata".
        if(dtData != null){
            Map data = (Map) JSONValue.parse(dtData);
            moreData.put("dtdata", data);
        }
        return moreData;
    }

    @Override
    public String getTrackerSignature() {
        // Example client signature: prefix + "GET - 200 - /orders/42", with " Error: " and the
        // error's simple class name appended when erroneous.
        if(!isClientCall){
            return super.getTrackerSignature();
        }
        if(httpUrl == null){
            return super.getTrackerSignature();
        }
        StringBuffer signature = new StringBuffer(getTrackerSignaturePrefix());
        if (method != null) {
            signature.append(method.toUpperCase());
            signature.append(" - ");
        }
        if (statusCode > 0) {
            signature.append(statusCode);
            signature.append(" - ");
        }
        signature.append(httpUrl);
        if(isErroneous()){
            signature.append(" Error: "+error.getClass().getSimpleName());
        }
        return signature.toString();
    }

    @Override
    public String getNormalizedSignature() {
        if(!isClientCall){
            // Unlike getTrackerSignature, status and error are left out, so repeated calls to one
            // endpoint share a signature such as prefix + "GET - /orders/42".
            return super.getTrackerSignature();
        }
        if(httpUrl == null){
            return super.getTrackerSignature();
        }
        StringBuffer signature = new StringBuffer(getTrackerSignaturePrefix());
        if (method != null) {
            signature.append(method.toUpperCase());
            signature.append(" - ");
        }
        signature.append(httpUrl);
        return signature.toString();
    }

    /**
     * Runs when the server response is produced and completes the pending request tracker for the
     * same connection.
     */
    public static class ApacheNioHttpServerResponseTracker extends DefaultTracker implements VoidTracker{
        private ApacheNioHttpRequestTracker requestTracker ;
        public ApacheNioHttpServerResponseTracker ( PointcutProperties pointcut, Object thiz, Object[] args ) {
            super(pointcut, thiz, args);
            // The request tracker is looked up by the hash code of the connection passed as
            // args[0]; when nothing is found, every later step is skipped.
            requestTracker = (ApacheNioHttpRequestTracker) AsyncTracerService.getInstance().evictTracker(args[0].hashCode());
            if( requestTracker != null ) {
                requestTracker.setResponseObject(getResponseObject(args[0]));
            }
        }

        /**
         * Returns null on any failure. setResponseObject then keeps the old status, and
         * setDTHeaderInResponse returns early.
         */
        private Object getResponseObject( Object conn ){
            try{
                Method getResponseObject = conn.getClass().getMethod("getHttpResponse");
                getResponseObject.setAccessible(true);
                return getResponseObject.invoke(conn);
            }catch(Throwable th){

            }
            return null;
        }

        @Override
        public void quit( int opcode,  Object returnValue ) {

            if( requestTracker != null ) {
                // This tracker's own completion closes the pending request tracker with the same
                // return value.
                requestTracker.markCompleted(returnValue);
            }
        }

        @Override
        public void quit( Throwable th ) {
            if( requestTracker != null ) {
                // A throwable here marks the pending request tracker as failed with that
                // throwable.
                requestTracker.markFailed(th);
            }
        }
    }
}
