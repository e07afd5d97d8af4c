/*
 * Web root tracker for a RESTEasy Reactive request that reads everything by reflection from a
 * routing context object. The constructor wraps context.request() in VertxRequest and records the
 * URI and method. Config-gated query string, content length and headers are also recorded. It then
 * wraps context.response() in VertxResponse and sets the distributed trace response header. The
 * status code arrives later through setStatusCode, which also captures the response headers. quit
 * reads failure() into error, and generateMetric and getContextualMetrics report the collected
 * values.
 */
package com.calvodex.apminsight.agent.trackers.resteasy;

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

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ResteasyRectiveServerHandlerTracker extends WebSeqRootTracker {
    /**
     * Held from construction until quit, which reads failure() from it and then drops it.
     */
    private Object context;
    private String queryStr;
    /**
     * -1 means not captured; it stays -1 unless byte capture is enabled, and getContextualMetrics
     * then omits it.
     */
    private long bytesIn = -1;
    /**
     * Stays null if response() could not be read, and captureResponseHeaders then records nothing.
     */
    VertxResponse response;

    public ResteasyRectiveServerHandlerTracker(PointcutProperties pointcutProperties, Object context) {
        super(pointcutProperties, null, null);
        try {
            this.context = context;
            Method m = context.getClass().getMethod("request");
            m.setAccessible(true);
            // A failure here skips getRequestDetails, leaving the URI null so assignSequenceName
            // falls back to "unknown".
            this.httpReq = new VertxRequest(m.invoke(context));
            this.getRequestDetails();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ResteasyRectiveServerHandlerTracker] Unable to get request object. Exception: " + th.getMessage());
        }
    }

    /**
     * The steps share one try, so an exception in an earlier step skips the later ones; for
     * example, a failing getMethod means no optional info and no response object.
     */
    private void getRequestDetails() {
        try {
            this.unnormalizedSeqName = this.httpReq.getRequestURI();
            this.httpMethod = this.httpReq.getMethod();
            this.getOptionalRequestInfo();
            this.setDTReqHeaderPresence();
            this.getRespObjectAndSetDTHeader();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ResteasyRectiveServerHandlerTracker] Unable to get http info. Exception: " + th.getMessage());
        }
    }

    private void getRespObjectAndSetDTHeader() {
        try {
            Method m = context.getClass().getMethod("response");
            m.setAccessible(true);
            this.response = new VertxResponse(m.invoke(context));
            this.setDTResponseHeader(response);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ResteasyRectiveServerHandlerTracker] Exception while getting response obj " + th.getMessage());
        }
    }

    /**
     * Each item has its own config flag, but they share a try, so a failure reading the query
     * string also skips bytes and headers.
     */
    private void getOptionalRequestInfo() {
        try {
            WebSequenceConfig config =  ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
            if (config.isRecordSequenceTraceInputParams()) {
                queryStr = httpReq.getQueryString();
            }
            if (config.isCaptureHttpBytesEnabled()) {
                bytesIn = httpReq.getContentLength();
            }
            if (config.isCaptureHttpHeadersEnabled()) {
                this.httpHeaders = httpReq.recordHeaders(config.getExcludeHttpHeadersPattern());
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ResteasyRectiveServerHandlerTracker] Unable to extract optional info. Exception: " + th.getMessage());
        }
    }

    @Override
    protected String assignSequenceName() {
        // The raw URI goes through SequenceURINormalizer; a null URI from a failed request read
        // gives "unknown".
        if (unnormalizedSeqName != null) {
            seqName = SequenceURINormalizer.normalizeURI(unnormalizedSeqName);
        } else {
            seqName = "unknown";
        }
        hasMetric = true;
        return seqName;
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        try {
            Method m = context.getClass().getMethod("failure");
            m.setAccessible(true);
            // The result of failure() overwrites error, so a null result leaves error null. A
            // non-Throwable result fails the cast and is logged.
            error = (Throwable) m.invoke(context);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[Resteasy] Unable to extract response details. Exception: " + th.getMessage());
        }
        context = null;
    }

    /**
     * Self time is duration minus child durations. metricData is cast to ComponentMetric,
     * HTTPMetric and ApdexMetric, so it must implement all three.
     */
    public boolean generateMetric(SequenceHeader seqHeader, int childTrackersDuration, MetricData metricData){
        ((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(), duration-childTrackersDuration, isErroneous());
        // A 404 records the code and an erroneous apdex sample. A 200, or an unset 0, is scored
        // against the configured apdex and tolerance thresholds.
        if (httpRespCode >= 400) {
            ((HTTPMetric) metricData).recordHttpRespCode(httpRespCode);
            ((ApdexMetric) metricData).recordErroneousData(getDuration());
        } else {
            ((ApdexMetric) metricData).recordData(getDuration(),seqHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexToleranceThreshold());
        }
        if (seqHeader.getApplicationConfig().getWebSeqConfig().isCaptureHttpBytesEnabled()) {
            ((HTTPMetric)metricData).recordBytesInOut(bytesIn,-1);
        }
        return true;
    }

    @Override
    public Map<String, Object> getContextualMetrics() {
        // LinkedHashMap keeps insertion order, so keys come out in the order they are put below.
        Map<String, Object> contextualMetrics = new LinkedHashMap<>(4, 1f);
        contextualMetrics.put("http_method_name", httpMethod);
        if (queryStr != null) {
            contextualMetrics.put("http_query_str", queryStr);
        }
        if (httpHeaders != null) {
            contextualMetrics.put("http_headers", httpHeaders);
        }
        if (respHeaders != null) {
            contextualMetrics.put("http_resp_headers", respHeaders);
        }
        // 0 means setStatusCode was never called with a code.
        if (httpRespCode > 0) {
            contextualMetrics.put("httpcode", httpRespCode);
        }
        if (bytesIn != -1) {
            contextualMetrics.put("hbytes", bytesIn);
        }
        return contextualMetrics;
    }

    /**
     * Reached from the context run tracker's quit through ResteasyInitialHandleTracker, so
     * response headers are captured only once a code is known.
     */
    public void setStatusCode(int sc) {
        httpRespCode = sc;
        captureResponseHeaders();
       
    }

    public void captureResponseHeaders() {
        WebSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig();
        if (!config.isCaptureHttpHeadersEnabled() || response == null) {
            return;
        }
        try {
            Pattern excludePattern = config.getExcludeHttpHeadersPattern();
            Map<String, List<String>> allHeaders = response.getAllHeaders();
            Map<String, List<String>> filteredHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> headerEntry : allHeaders.entrySet()) {
                String headerName = headerEntry.getKey();
                // matches() needs the whole name to match; a pattern "x-.*" would drop "x-trace"
                // but keep "ax-y".
                if (excludePattern.matcher(headerName).matches()) {
                    continue;
                }
                filteredHeaders.put(headerName, headerEntry.getValue());
            }
            // An empty result is stored as null, so no "http_resp_headers" entry is added.
            respHeaders = filteredHeaders.isEmpty() ? null : filteredHeaders;
        } catch (Exception e) {
            JavaAgent.logger.warn("[Resteasy] Failed to capture response headers: " + e.getMessage());
        }
    }
}
