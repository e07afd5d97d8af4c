package com.calvodex.apminsight.agent.trackers.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpClientTrackerUtil;
import com.calvodex.apminsight.agent.trackers.httpclient.IHttpClientTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONValue;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Abstract base class for asynchronous HTTP client trackers.
 * This class provides common functionality for tracking asynchronous HTTP requests
 * and responses, including capturing metrics, handling errors, and managing
 * distributed tracing headers.
 */
public abstract class AbstractAsyncHttpClientTracker extends CallerAsyncRootTracker implements IHttpClientTracker {

    // Fields available for concrete implementations
    protected String method;
    protected String httpUrl;
    protected String dtData;
    protected String serverAddress;
    protected int statusCode = 0;
    protected Map<String, List<String>> requestHeaders;
    protected Map<String, List<String>> responseHeaders;
    protected Map<String, List<String>> requestParameters;
    protected long requestSizeBytes = -1;
    protected long responseSizeBytes = -1;

    /**
     * Constructor for AbstractAsyncHttpClientTracker.
     *
     * @param pointcutProperties the pointcut configuration properties
     * @param thiz the instrumented object instance
     * @param args the method arguments including request object
     */
    public AbstractAsyncHttpClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        // Outbound HTTP calls are recorded as leaf trackers.
        this.isLeafTracker = true;

        // Runs inside the base constructor, before any subclass constructor body, so httpUrl and
        // method are still null when the overridden getters below are called.
        if (args != null && args.length > 0) {
            // Only the first argument is treated as the request object; with no arguments nothing
            // is extracted and the sizes stay at -1.
            extractRequestMetrics(args[0]);
        }
    }

    /**
     * Extracts all request metrics from the request object.
     */
    protected void extractRequestMetrics(Object requestObject) {
        // Any exception skips the remaining steps. Fields set before it keep their values, and the
        // rest keep their defaults (null maps, -1 sizes).
        try {
            WebSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
            java.util.regex.Pattern excludePattern = config.getExcludeHttpHeadersPattern();

            this.requestHeaders = getRequestHeaders(requestObject, excludePattern);
            this.requestParameters = getRequestParameters(requestObject);
            this.requestSizeBytes = getRequestSize(requestObject);

        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[AbstractAsyncHttpClientTracker] Error extracting request metrics: " + e.getMessage());
        }
    }

    /**
     * Extracts all response metrics from the response object.
     */
    protected void extractResponseMetrics(Object responseObject) {
        try {
            // The status code is read first, so markCompleted's 4xx/5xx check still works if
            // header or size extraction fails afterwards.
            this.statusCode = getStatusCode(responseObject);

            WebSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
            Pattern excludePattern = config.getExcludeHttpHeadersPattern();

            this.responseHeaders = getResponseHeaders(responseObject, excludePattern);
            this.responseSizeBytes = getResponseSize(responseObject);

        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[AbstractAsyncHttpClientTracker] Error extracting response metrics: " + e.getMessage());
        }
    }

    /**
     * Assigns and normalizes the sequence name.
     */
    @Override
    protected String assignSequenceName() {
        if (httpUrl == null) {
            seqName = super.assignSequenceName();
        } else {
            try {
                // A malformed or relative URL throws here and falls through to keeping the raw
                // string, leaving unnormalizedSeqName untouched.
                URL url = new URL(httpUrl);
                // getPath() is empty or starts with '/'; only an empty path gets a '/' added.
                String pathStart = url.getPath().startsWith("/") ? "" : "/";
                unnormalizedSeqName = url.getProtocol() + "://" + url.getAuthority() + pathStart + url.getPath();
                // Only the path is normalized. Protocol and authority (host and port) are kept as
                // they are, so different hosts give different sequence names.
                seqName = url.getProtocol() + "://" + url.getAuthority() + pathStart + SequenceURINormalizer.normalizeURI(url.getPath());
            } catch (Exception e) {
                seqName = httpUrl;
                JavaAgent.logger.log(Level.WARN,
                        "[AbstractAsyncHttpClientTracker] Unable to normalize url, retaining the original. Exception: " + e.getMessage());
            }
        }
        // Set on both branches so generateMetric always records response time for this tracker.
        hasMetric = true;
        return seqName;
    }

    /**
     * Marks the asynchronous HTTP client tracking as completed and extracts the response information including distributed tracing data.
     * This method is called when the HTTP client receives the response, typically through callback mechanisms
     * in asynchronous HTTP clients. It performs the following operations:
     * <ol>
     *   <li>Calls the parent class's markCompleted method to handle basic completion logic</li>
     *   <li>Extracts response metrics if available</li>
     *   <li>Extracts distributed tracing data from response headers if available</li>
     *   <li>Detects and marks HTTP errors based on status code</li>
     *   <li>Logs the received response information for debugging</li>
     * </ol>
     * The method handles the following scenarios:
     * <ul>
     *   <li>Normal response (2xx, 3xx status codes)</li>
     *   <li>Error responses (4xx, 5xx status codes)</li>
     * </ul>
     *
     * @param returnObj The response object received from the HTTP client, typically containing
     *                  response headers, status code, and optional distributed tracing data
     */
    @Override
    public void markCompleted(Object returnObj) {
        // The parent's completion logic runs before any response data is read.
        super.markCompleted(returnObj);

        if (returnObj != null) {
            extractResponseMetrics(returnObj);
            this.dtData = getDTHeaderFromResponse(returnObj);
        }

        // statusCode stays 0 when there is no response or it could not be read, so only a real
        // 4xx/5xx response marks the transaction as erroneous.
        if (statusCode >= 400) {
            markAsErrorTxn();
        }

        JavaAgent.logger.debug("[DistributedTracing] Incoming response, url " + httpUrl + " DT-DATA:" + dtData);
    }

    @Override
    protected void quit() {
        super.quit();
        if (httpUrl != null) {
            httpUrl = HttpClientTrackerUtil.obfuscateURL(httpUrl);
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {

        Map<String, Object> httpClientData = new LinkedHashMap<>();
        // -1 is the "unknown" sentinel, so a 0-byte body is still reported.
        if (requestSizeBytes > -1) {
            httpClientData.put("hbytesin", requestSizeBytes);
        }
        if (responseSizeBytes > -1) {
            httpClientData.put("hbytes", responseSizeBytes);
        }
        // 0 means no status was captured, so the key is omitted rather than sent as 0.
        if (statusCode > 0) {
            httpClientData.put("httpcode", statusCode);
        }
        ((ComponentMetric) metricData).recordComponentData(
                pointcutProperties.getComponent(),
                getServerAddress(),
                HttpClientTrackerUtil.extractInstanceIdFromDtData(dtData),
                duration - childDuration,
                isErroneous() || isErrorTxn(),
                httpClientData);

        // hasMetric is only set in assignSequenceName, so nothing is recorded here if no sequence
        // name was assigned.
        if (hasMetric) {
            if (isErroneous()) {
                ((ResponseTimeMetric) metricData).recordErroneousData(getDuration());
            } else {
                ((ResponseTimeMetric) metricData).recordData(getDuration());
            }
        }

        return hasMetric;
    }

    @Override
    public Map<String, Object> getMoreData(Map<String, Object> moreData) {
        if (dtData != null) {
            // dtData is expected to be a JSON object. json-simple's parse returns null for text it
            // cannot parse, and that null is stored under "dtdata".
            Map data = (Map) JSONValue.parse(dtData);
            moreData.put("dtdata", data);
        }
        Map<String, Object> httpClientData = buildHttpClientData();
        // Added after "dtdata"; none of the keys built below collide with it.
        moreData.putAll(httpClientData);
        return moreData;
    }

    @Override
    public boolean isDTCall() {
        return dtData != null;
    }

    @Override
    public Map<String, String> getDTdata() {
        // Null means no DT header came back, which also makes isDTCall false.
        if (dtData == null) {
            return null;
        }
        return (Map) JSONValue.parse(dtData);
    }

    @Override
    public String getServerAddress() {
        if (serverAddress == null) {
            serverAddress = HttpClientTrackerUtil.extractServerAddress(httpUrl);
        }
        return serverAddress;
    }

    @Override
    public String getTrackerSignature() {
        if (httpUrl == null) {
            return super.getTrackerSignature();
        }
        StringBuffer signature = new StringBuffer(getTrackerSignaturePrefix());
        if (method != null) {
            signature.append(method.toUpperCase()).append(" - ");
        }
        if (statusCode > 0) {
            signature.append(statusCode).append(" - ");
        }
        signature.append(httpUrl);

        if (isErroneous()) {
            signature.append(" Error: " + error.getClass().getSimpleName());
        }
        return signature.toString();
    }

    @Override
    public String getNormalizedSignature() {
        if (httpUrl == null) {
            return super.getTrackerSignature();
        }
        StringBuffer signature = new StringBuffer(getTrackerSignaturePrefix());
        if (method != null) {
            signature.append(method.toUpperCase()).append(" - ");
        }
        signature.append(httpUrl);

        return signature.toString();
    }

    /**
     * Every key is optional. Only values that were actually captured (non-empty maps, sizes above
     * -1, status above 0) are added.
     */
    private Map<String, Object> buildHttpClientData() {
        Map<String, Object> httpClientData = new LinkedHashMap<>();

        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            httpClientData.put("req_header", requestHeaders);
        }
        if (responseHeaders != null && !responseHeaders.isEmpty()) {
            httpClientData.put("res_header", responseHeaders);
        }
        if (requestParameters != null && !requestParameters.isEmpty()) {
            httpClientData.put("http_input_params", requestParameters);
        }
        if (requestSizeBytes > -1) {
            httpClientData.put("hbytesin", requestSizeBytes);
        }
        if (responseSizeBytes > -1) {
            httpClientData.put("hbytes", responseSizeBytes);
        }

        if (method != null && !method.isEmpty()) {
            httpClientData.put("http_method_name", method);
        }
        if (statusCode > 0) {
            httpClientData.put("httpcode", statusCode);
        }
        if (httpUrl != null && !httpUrl.isEmpty()) {
            httpClientData.put("exact_url", httpUrl);
        }

        return httpClientData;
    }

}
