/*
 * Root web-sequence tracker for a Vert.x server request: it captures request details once at the
 * start, captures response details at completion, and turns them into component, HTTP, Apdex and
 * contextual metrics. initiateReqTracking wraps the raw request and response, then reads the URI,
 * method and, depending on web-sequence config, the byte count, headers and query string. The
 * response wrapper stays held until setResponseAsNull, so setStatusCode, setBytesOut and
 * captureResponseHeaders must be called before that point. The request wrapper is dropped as soon
 * as the request data has been read.
 */
package com.calvodex.apminsight.agent.trackers.vertx;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.HTTPMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.trackers.quarkus.vertx.VertxRequest;
import com.calvodex.apminsight.agent.trackers.quarkus.vertx.VertxResponse;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class VertxServerRootTracker extends WebSeqRootTracker {


    /**
     * -1 means "not captured": getContextualMetrics omits these values, while generateMetric
     * passes them through as they are.
     */
    private long bytesIn = -1, bytesOut = -1;
    private String queryStr;
    private VertxResponse response;

    public VertxServerRootTracker(PointcutProperties pointcutProperties) {
        super(pointcutProperties, null, null);
    }

    public void initiateReqTracking(Object request, Object response)
    {
        // The inherited httpReq field is set only temporarily, because getRequestInfo and
        // setDTReqHeaderPresence read the request through it.
        super.httpReq = new VertxRequest(request);
        this.response = new VertxResponse(response);
        getRequestInfo();
        setDTReqHeaderPresence();
        setDTResponseHeader(this.response);
        // The request wrapper is not needed once initial capture is done, so the tracker keeps no
        // reference to the request afterwards.
        super.httpReq = null;
    }

    private void getRequestInfo() {
        try {
            unnormalizedSeqName = this.httpReq.getRequestURI();
            // The query part is dropped from the sequence name; for example, "/orders?id=5"
            // becomes "/orders".
            unnormalizedSeqName = unnormalizedSeqName.split("\\?")[0];
            // The name is assigned before the other reads, so an exception later in this block
            // still leaves a sequence name set.
            assignSequenceName();
            this.httpMethod = this.httpReq.getMethod();
            WebSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
            // These options come from the default context's config at capture time, not from the
            // sequence header used in generateMetric.
            if(config.isCaptureHttpBytesEnabled()){
                bytesIn = this.httpReq.getContentLength();
            }
            if(config.isCaptureHttpHeadersEnabled()){
               this.httpHeaders = this.httpReq.recordHeaders(config.getExcludeHttpHeadersPattern());
            }
            if(config.isRecordSequenceTraceInputParams()) {
                queryStr = this.httpReq.getQueryString();
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Exception while getting request info. Exception: " + th.getMessage());
        }
    }

    @Override
    protected String assignSequenceName() {
        // An empty URI names the sequence "unknown"; otherwise the normalized URI is used.
        // hasMetric is set so the sequence produces metrics.
        this.seqName = StringUtils.isEmptyString(this.unnormalizedSeqName) ? "unknown" : SequenceURINormalizer.normalizeURI(this.unnormalizedSeqName);
        this.hasMetric = true;
        return this.seqName;
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childTrackersDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childTrackersDuration, isErroneous());
        // Responses with status 400 or above count as HTTP errors and erroneous Apdex samples. All
        // others, including an unset code of 0, are scored against the configured Apdex threshold
        // and tolerance using the full duration.
        if (this.httpRespCode >= 400) {
            ((HTTPMetric) metricData).recordHttpRespCode(this.httpRespCode);
            ((ApdexMetric) metricData).recordErroneousData(this.getDuration());
        } else {
            ((ApdexMetric) metricData).recordData(this.getDuration(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexToleranceThreshold());
        }
        // If byte capture was off at request start, -1 values reach recordBytesInOut here.
        if (seqHeader.getApplicationConfig().getWebSeqConfig().isCaptureHttpBytesEnabled()) {
            ((HTTPMetric)metricData).recordBytesInOut(bytesIn, bytesOut);
        }
        return true;
    }

    @Override
    public Map<String, Object> getContextualMetrics() {
        // The map returned by the parent is extended in place, so its entries are kept alongside
        // the HTTP-specific keys.
        Map data = super.getContextualMetrics();

        // A code of 0 means no status was ever set, so no httpcode key is added.
        if (this.httpRespCode != 0) {
            data.put("httpcode", this.httpRespCode);
        }
        if(this.bytesIn != -1) {
            data.put("hbytesin", this.bytesIn);
        }
        if(this.bytesOut != -1) {
            data.put("hbytes", this.bytesOut);
        }
        if (this.httpHeaders != null) {
            data.put("http_headers", this.httpHeaders);
        }
        if (this.respHeaders != null) {
            data.put("http_resp_headers", this.respHeaders);
        }
        if(this.httpMethod != null) {
            data.put("http_method_name", this.httpMethod);
        }
        if(this.queryStr != null) {
            data.put("http_query_str", this.queryStr);
        }
        return data;
    }

    public void setStatusCode() {
        try {
            // If the response wrapper was already cleared or the read fails, the exception is
            // logged and httpRespCode keeps its previous value.
            httpRespCode = this.response.getResponseStatus();
        } catch (Exception e) {
            JavaAgent.logger.info("[VertxServerRootTracker] Unable to get status code. Exception: " + e.getMessage());
        }
    }

    public void setStatusCode(int statusCode) {
        // An explicit code replaces whatever the response reported.
        this.httpRespCode = statusCode;

    }

    public void setBytesIn(long bytesIn) {
        this.bytesIn = bytesIn;
    }

    public void setBytesOut() {
        try {
        // As with the status, a cleared response or failed read leaves bytesOut at -1 or its
        // earlier value.
        bytesOut = response.getBytesWritten();
        } catch (Exception e) {
            JavaAgent.logger.info("[VertxServerRootTracker] Unable to get bytes out. Exception: " + e.getMessage());
        }
    }

    public VertxResponse getResponse() {
        return response;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public void setResponseAsNull() {
        this.response = null;
    }

    public void captureResponseHeaders() {
        WebSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
        // After setResponseAsNull, or with header capture disabled, this method does nothing.
        if (!config.isCaptureHttpHeadersEnabled() || response == null) {
            return;
        }

        try {
            Pattern excludePattern = config.getExcludeHttpHeadersPattern();

            // Retrieve all headers as a Map<String, List<String>>
            Map<String, List<String>> allHeaders = response.getAllHeaders();

            Map<String, List<String>> filteredHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> headerEntry : allHeaders.entrySet()) {
                String headerName = headerEntry.getKey();
                // matches() requires the whole header name to match; for example, pattern "auth.*"
                // excludes "authorization" but keeps "x-authorization".
                if (!excludePattern.matcher(headerName).matches()) {
                    filteredHeaders.put(headerName, headerEntry.getValue());
                }
            }

            // An empty result is stored as null, so getContextualMetrics omits http_resp_headers
            // rather than reporting an empty map.
            respHeaders = filteredHeaders.isEmpty() ? null : filteredHeaders;

        } catch (Exception e) {
            JavaAgent.logger.warn("[VertxServerRootTracker] Failed to capture response headers: " + e.getMessage());
        }
    }
}
