/*
 * Serves as the root web tracker for a Netty request, filled in by NettyServerTracker through its
 * setters instead of from constructor arguments. Setting the raw sequence name recomputes the
 * normalized name at once, and a status of 400 or above marks the transaction as erroneous. At
 * metric time it records component time, error status codes and apdex data. getContextualMetrics
 * exposes the method, query string, parameters, headers and status code when they are set.
 */
package com.calvodex.apminsight.agent.trackers.netty;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.HTTPMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpRequest;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChannelDuplexTracker extends WebSeqRootTracker { // No I18N

    private int httpCode;
    private String queryString;
    private Map<String, List<String>> queryParams;

    /**
     * No intercepted object or arguments are passed; all request data arrives later through the
     * setters.
     */
    public ChannelDuplexTracker(PointcutProperties pointcutProperties) {
        super(pointcutProperties, null, null);
    }

    public void setHttpReq(ServerHttpRequest serverHttpReq) { // No I18N
        this.httpReq = serverHttpReq;
    }

    /**
     * Every call renames the sequence. A later call after the query string is split off replaces
     * the earlier name.
     */
    public void setUnnormalizedSeqName(String unnormalizedSeqName) { // No I18N
        this.unnormalizedSeqName = unnormalizedSeqName;
        assignSequenceName();
    }

    public void setStatusCode(int code) { // No I18N
        this.httpCode = code;
        if (this.httpCode >= 400) {
            this.markAsErrorTxn();
        }
    }

    public void setQueryString(String queryString) { // No I18N
        this.queryString = queryString;
    }

    public void setQueryParams(Map<String, List<String>> queryParams) { // No I18N
        this.queryParams = queryParams;
    }

    public void setHttpHeaders(Map<String, List<String>> httpHeaders) { // No I18N
        this.httpHeaders = httpHeaders;
    }
    
    public void setHttpMethod(String httpMethod){
    	this.httpMethod=httpMethod;
    }

    @Override
    public String getUnnormalizedSeqName() { // No I18N
        return unnormalizedSeqName;
    }

    @Override
    protected String assignSequenceName() {
        // A null or empty raw name becomes "unknown"; any other name goes through
        // SequenceURINormalizer.
        seqName = StringUtils.isEmptyString(unnormalizedSeqName) ? "unknown" : SequenceURINormalizer.normalizeURI(unnormalizedSeqName); // No I18N
        hasMetric = true;
        return seqName;
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childTrackersDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), (duration - childTrackersDuration), isErroneous());

        if(httpCode >= 400) {
            ((HTTPMetric)metricData).recordHttpRespCode(httpCode);
        }

        // A status of 400 or above counts as an apdex error even when no exception marked the
        // tracker erroneous.
        if (httpCode >= 400 || isErroneous()) {
            ((ApdexMetric) metricData).recordErroneousData(duration);
        } else {
            ((ApdexMetric) metricData).recordData(getDuration(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexToleranceThreshold());
        }
        return true;
    }

    @Override
    public Map<String, Object> getContextualMetrics() {
        // Initial capacity 4 with load factor 1, while up to five entries can be added. The
        // LinkedHashMap keeps them in insertion order.
        Map<String, Object> xtraMetrics = new LinkedHashMap<String, Object>(4, 1);
        if(httpMethod!=null){
        xtraMetrics.put("http_method_name", httpMethod);
        }
        if (queryString != null) {
            xtraMetrics.put("http_query_str", queryString);
        }
        if (queryParams != null){
            xtraMetrics.put("http_input_params", queryParams);
        }
        if (httpHeaders != null){
            xtraMetrics.put("http_headers", httpHeaders);
        }
        // Zero means no status code was ever set, so it is left out.
        if (httpCode != 0){
            xtraMetrics.put("httpcode",httpCode);
        }
        return xtraMetrics;
    }
}
