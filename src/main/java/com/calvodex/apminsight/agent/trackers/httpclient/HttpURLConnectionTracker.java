/*
 * Records calls on a java.net HttpURLConnection. The constructor reads the URL and method from the
 * connection and adds tracing headers once per connection. Only a tracker marked through
 * markAsActualCall reads the status code and tracing header at quit and reports through the base
 * external-call metric and signature. The others record only component time and a signature built
 * from the intercepted method name. The connection reference is dropped when the tracker quits.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.org.apache.logging.log4j.Level;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class HttpURLConnectionTracker extends AbstractHttpClientTracker {

    /**
     * The intercepted object, cast once. The getters below ignore their argument and read this
     * field, so they work only after the constructor sets it.
     */
    private HttpURLConnection conn=null;

    /**
     * Set by markAsActualCall for the call that sends the request; it decides between the full
     * path and the component-only path.
     */
    private boolean isActualCall=false;

    public HttpURLConnectionTracker(PointcutProperties pointcut, Object thisObj, Object args[])
    {
        super(pointcut, thisObj, args);
        try {
            // A failed cast or lookup is caught below and logged, leaving the URL, method and
            // headers unset.
            conn =  (HttpURLConnection) thisObj;
            httpUrl = getRequestUrl(thisObj);
            method = getHttpMethod(thisObj);
            // The headers go in before the request is sent, once per connection: the calls that
            // the first tracked call reaches (getResponseCode calls getInputStream, which calls
            // connect) keep its span id.
            if (conn.getRequestProperty("X-Site24x7-Id") == null) {
                setDTHeaderInRequest(thisObj);
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to extract url connection metadata. Exception: " + th.getMessage());
        }
    }

    @Override
    public String getRequestUrl(Object requestObject){
        return conn.getURL().toExternalForm();
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        return conn.getRequestMethod();
    }

    @Override
    public void quit(int opcode, Object returnval)
    {
        super.quit(opcode,returnval);
    }

    @Override
    protected void quit() {
        // Only the call that sent the request has a response to read: here the status code and
        // the DT header are read from what the connection already received.
        if (isActualCall) {
            try {
                // statusCode is assigned here, before super.quit() runs, and getStatusCode later
                // returns this field.
                statusCode = conn.getResponseCode();
                // getDTHeaderFromResponse stores the header value in dtData itself, so its return
                // value can be ignored here.
                getDTHeaderFromResponse(conn);
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.DEBUG, "[HttpUrlConnection] Unable to read the response. Exception: " + th.getMessage());
            }
        }
        super.quit();
        // Dropped so the tracker does not keep the connection alive.
        conn = null;
    }

    public void markAsActualCall() {
        isActualCall = true;
        // The pointcut is rebuilt as HttpClientPointcutProperties with the same class and method
        // names.
        this.pointcutProperties = new HttpClientPointcutProperties(pointcutProperties.getInterceptedClassName(), pointcutProperties.getInterceptedMethodName());
    }

    @Override
    public int getStatusCode(Object respObj) {
        return statusCode;
    }

    public void setDTHeaderInRequest(Object requestObject) {
        try{
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // Headers are added only while this thread's sequence has trackers and tracing is
            // enabled. setRequestProperty throws IllegalStateException once the connection is
            // connected, and the catch logs that at debug level.
            if(seqSpace.currentTrackersCount() != 0 && seqSpace.getConfig().isDistributedTracingEnabled()) {
                conn.setRequestProperty("X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
                // W3C traceparent form: version 00, the root trace id, this tracker's span id, and
                // sampled flag 01.
                String id = "00-"+seqSpace.getRootTracker().getTraceID()+"-"+spanID+"-01";
                conn.setRequestProperty("traceparent", id);
                JavaAgent.logger.trace("[DistributedTracing] Outgoing request id added to header " + httpUrl);
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.DEBUG,"[HttpUrlConnection] Error including distributed tracing id in request header. Exception: " + th.getMessage());
        }
    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        dtData = getHeader(conn, "X-Site24x7-DT-Data");
        JavaAgent.logger.trace("[DistributedTracing] Incoming response, url " + httpUrl + " DT-DATA:" + dtData);

        return dtData;
    }

    private String getHeader(URLConnection connectionObj, String headerName)
    {
        return connectionObj.getHeaderField(headerName);
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        // A call that does not send records only component time, excluding children. A duration of
        // 50 with childDuration 30 records 20, and the method then returns true.
        if(isActualCall)
        {
            return super.generateMetric(seqHeader, childDuration, metricData);
        }
        else
        {
            ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childDuration, isErroneous());
        }

        return true;
    }

    public String getTrackerSignature() {
        if(!isActualCall) {
            StringBuilder sb = new StringBuilder("HttpURLConnection");
            sb.append('.');
            sb.append(pointcutProperties.getInterceptedMethodName());

            if(statusCode > 0) {
                sb.append(" - ");
                sb.append(statusCode);
            }
            if(httpUrl != null){
                sb.append(" - ");
                sb.append(httpUrl);
            }
            if(this.isErroneous()){
                sb.append(" Error: " + error.getClass().getSimpleName());
            }
            return sb.toString();

        } else {
            return super.getTrackerSignature();
        }
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, Pattern excludePattern) {
        return null; //Not supported
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, Pattern excludePattern) {
        return null; //Not supported
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        return null; //Not supported
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return -1; //Not supported
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return -1; //Not supported
    }
}
