/*
 * Base tracker for one outgoing HTTP client call, built on the background sequence root tracker
 * and marked as a leaf. The constructor reads request headers, query parameters and size from the
 * first argument. quit(opcode, returnValue) reads status, response headers and size from the
 * returned object and flags a status of 400 or above as an error. These fields then feed the
 * sequence name, the component metric, the extra trace data and both signatures. Reading values
 * out of the client's own objects is left to the subclass through the getters this class calls.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.background.BackgroundSeqRootTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONValue;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class AbstractHttpClientTracker extends BackgroundSeqRootTracker implements IHttpClientTracker {
    /**
     * 0 means no status is known; every reader of statusCode checks for a value above 0 before
     * using it.
     */
    protected int statusCode = 0;

    protected String method;
    protected String httpUrl;
    protected String dtData;
    protected String serverAddress;
    protected Map<String, List<String>> requestHeaders;
    protected Map<String, List<String>> responseHeaders;
    protected Map<String, List<String>> requestParameters;
    /**
     * -1 marks a size that is not known; generateMetric and buildHttpClientData report only sizes
     * above -1, so a size of 0 is still reported.
     */
    protected long requestSizeBytes = -1;
    protected long responseSizeBytes = -1;

    public AbstractHttpClientTracker(PointcutProperties pointcutProperties, Object thiz, Object args[]) {
        super(pointcutProperties, thiz, args);
        isLeafTracker = true;

        // This runs during construction, before any subclass constructor body, so subclass fields
        // read by the getters still hold their defaults here.
        if (args != null && args.length > 0) {
            extractRequestMetrics(args[0]);
        }
    }

    protected void extractRequestMetrics(Object requestObject) {
        // Fields are assigned in turn. If a getter throws, fields set before it keep their values,
        // the rest stay at their defaults, and the error is only logged.
        try {
            WebSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
            Pattern excludePattern = config.getExcludeHttpHeadersPattern();

            this.requestHeaders = getRequestHeaders(requestObject, excludePattern);
            this.requestParameters = getRequestParameters(requestObject);
            this.requestSizeBytes = getRequestSize(requestObject);
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[AbstractHttpClientTracker] Error extracting request metrics: " + e.getMessage());
        }
    }

    protected void extractResponseMetrics(Object responseObject) {
        try {
            // Status is read first so that it survives a later failure while reading headers or
            // size.
            this.statusCode = getStatusCode(responseObject);
            WebSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
            Pattern excludePattern = config.getExcludeHttpHeadersPattern();

            this.responseHeaders = getResponseHeaders(responseObject, excludePattern);
            this.responseSizeBytes = getResponseSize(responseObject);
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[AbstractHttpClientTracker] Error extracting response metrics: " + e.getMessage());
        }
    }

    @Override
    protected String assignSequenceName() {
        // Without a URL the parent's naming is used; hasMetric is still set below in both
        // branches.
        if(httpUrl == null) {
            seqName = super.assignSequenceName();
        } else {
            try{
                URL url = new URL(httpUrl);
                // The unnormalized name keeps the raw path. The sequence name runs the path
                // through the normalizer so that similar URLs group under one name. Query and
                // fragment are dropped in both.
                // getPath() is empty or starts with '/'; only an empty path gets a '/' added.
                String pathStart = url.getPath().startsWith("/") ? "" : "/";
                unnormalizedSeqName = url.getProtocol() + "://" + url.getAuthority() + pathStart + url.getPath();
               	seqName = url.getProtocol() + "://" + url.getAuthority() + pathStart + SequenceURINormalizer.normalizeURI(url.getPath());
            } catch (Exception e) {
                // A malformed URL makes new URL throw, so the raw string becomes the name and
                // unnormalizedSeqName is not set here.
                seqName = httpUrl;
                JavaAgent.logger.log(Level.WARN, "[AbstractHttpClientTracker] Unable to normalize url, retaining the original. Exception: "+e.getMessage());
            }
        }

        hasMetric = true;
    	 return seqName;
    }

    @Override
    protected void quit() {
        super.quit();

        // httpUrl is replaced with the HttpClientTrackerUtil helper's result after the parent
        // finishes, so any later read, such as by the signatures or exact_url, sees the replaced
        // value.
        if(httpUrl != null) {
        	httpUrl = HttpClientTrackerUtil.obfuscateURL(httpUrl);
        }
    }

    @Override
    public void quit(int opcode,Object returnValue) {
        super.quit(opcode,returnValue);

        // With a null return value, status and response data stay at their defaults.
        if(returnValue != null){
        	extractResponseMetrics(returnValue);
        }

        // A 404, for example, marks the transaction as an error; 0 (no response read) or 302 do
        // not.
        if (statusCode >= 400) {
            markAsErrorTxn();
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        // The parent's return value is ignored; this method always returns true.
        super.generateMetric(seqHeader, childDuration, metricData);

        Map<String, Object> httpClientData = new LinkedHashMap<>();

        if (requestSizeBytes > -1) {
            httpClientData.put("hbytesin", requestSizeBytes);
        }

        if (responseSizeBytes > -1) {
            httpClientData.put("hbytes", responseSizeBytes);
        }

        // Only sizes and status go into the component data; headers and parameters travel through
        // getMoreData instead. The recording call casts metricData to ComponentMetric and records
        // the time excluding children (duration - childDuration). It counts the call as erroneous
        // if either the tracker or its transaction is flagged.
        if (statusCode > 0) {
            httpClientData.put("httpcode", statusCode);
        }

        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), getServerAddress(),
                HttpClientTrackerUtil.extractInstanceIdFromDtData(dtData), duration - childDuration, isErroneous() || isErrorTxn(),
                httpClientData);
        
        return true;
    }

    @Override
    public Map<String, Object> getMoreData(Map<String, Object> moreData) {

        // dtData is parsed as JSON and nested under dtdata. The other keys are merged in
        // afterwards and replace same-named keys in the caller's map, which is also the map
        // returned.
        if (dtData != null) {
            Map data = (Map)JSONValue.parse(dtData); 
            moreData.put("dtdata", data);
        }

        Map<String, Object> httpClientData = buildHttpClientData();
        moreData.putAll(httpClientData);

        return moreData;
    }

    @Override
    public boolean isDTCall() {
        return dtData != null;
    }

    @Override
    public Map<String, String> getDTdata() {
        if(dtData == null) {
            return null; 
        }

        // The parsed JSON object is returned through an unchecked cast, so its values are whatever
        // types the JSON holds.
        return (Map)JSONValue.parse(dtData);
    }

    @Override
    public String getServerAddress() {
    	// The address is derived from httpUrl on first use and cached, so later changes to httpUrl
    	// do not affect it. A null result is recomputed on the next call.
    	if (serverAddress == null) {
    		serverAddress = HttpClientTrackerUtil.extractServerAddress(httpUrl);
        }
        
        return serverAddress;
    }

    @Override
    public String getTrackerSignature() {
        if(httpUrl == null) {
            return super.getTrackerSignature();
        }

        StringBuffer signature = new StringBuffer();

        if(method != null) {
            signature.append(method.toUpperCase());
            signature.append(" - ");
        }

        if(statusCode > 0) {
            signature.append(statusCode);
            signature.append(" - ");
        }

        signature.append(httpUrl);

		if (isErroneous()) {
			signature.append(" Error: "+ error.getClass().getSimpleName());
		}

        return signature.toString();
    }
    
    @Override
    public String getNormalizedSignature() {
    	if(httpUrl == null) {
            return super.getTrackerSignature();
        }

        StringBuffer signature = new StringBuffer();

        // Unlike getTrackerSignature, this leaves out status and error, so calls with the same
        // method and URL share one signature whatever their outcome. Without a URL it uses the
        // parent's tracker signature.
        if(method != null) {
            signature.append(method.toUpperCase());
            signature.append(" - ");
        }

        signature.append(httpUrl);

        return signature.toString();
    }

    private Map<String, Object> buildHttpClientData() {
        // The LinkedHashMap's insertion order fixes the key order. Each key is added only when its
        // value is present, non-empty or above its sentinel.
        Map<String, Object> httpClientData = new LinkedHashMap<>();

        // Add request headers
        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            httpClientData.put("req_header", requestHeaders);
        }

        // Add response headers
        if (responseHeaders != null && !responseHeaders.isEmpty()) {
            httpClientData.put("res_header", responseHeaders);
        }

        // Add request parameters
        if (requestParameters != null && !requestParameters.isEmpty()) {
            httpClientData.put("http_input_params", requestParameters);
        }

        // Add request size
        if (requestSizeBytes > -1) {
            httpClientData.put("hbytesin", requestSizeBytes);
        }

        // Add response size
        if (responseSizeBytes > -1) {
            httpClientData.put("hbytes", responseSizeBytes);
        }

        // Add HTTP method
        if (method != null && !method.isEmpty()) {
            httpClientData.put("http_method_name", method);
        }

        // Add status code
        if (statusCode > 0) {
            httpClientData.put("httpcode", statusCode);
        }

        // Add URL
        if (httpUrl != null && !httpUrl.isEmpty()) {
            httpClientData.put("exact_url", httpUrl);
        }

        return httpClientData;
    }
}
