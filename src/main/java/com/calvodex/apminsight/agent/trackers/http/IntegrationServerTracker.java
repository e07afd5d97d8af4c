/*
 * Tracks a request handled by an integration server as a web sequence root, reading everything by
 * reflection from a state object given to the constructor. The constructor reads the URL, the
 * request type and, when the request's context enables it, the query string. quit later reads the
 * response code from the same object and then releases it. generateMetric records component time
 * plus either an error Apdex entry with the status code or a normal Apdex sample, and
 * getContextualMetrics reports whichever values were found.
 */
package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.HTTPMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class IntegrationServerTracker extends WebSeqRootTracker {
    private String queryString;
    private Object httpStateObj;
    
    public IntegrationServerTracker(PointcutProperties pointcutProperties, Object gState) {
        super(pointcutProperties, gState, null);
        getHttpInfo(gState);
        httpStateObj = gState;
    }
    
    private void getHttpInfo(Object gState){
        
        try {
            Class<?> clz = gState.getClass();
            Method m = clz.getMethod("getHttpRequestUrl");
            unnormalizedSeqName = (String) m.invoke(gState);
            // An empty URL is treated as the root "/". A null URL throws here and is caught below,
            // which leaves the name to become "unknown".
            unnormalizedSeqName = unnormalizedSeqName.equals("") ? "/" : unnormalizedSeqName;
            m = clz.getMethod("getRequestTypeAsString");
            httpMethod = (String) m.invoke(gState);
            // The setting is taken from the config of this request's context, falling back to the
            // default context.
            if(ContextInfoManager.getInstance().getContextInfoOrDefault(getContextPath()).getConfig().getWebSeqConfig().isRecordSequenceTraceInputParams()){
                m = clz.getMethod("getHttpRequestUrlQuery");
                queryString = (String) m.invoke(gState);
            }
        } catch (Exception e) {            
            JavaAgent.logger.warn("[IServer] Unable to get http info. "+e.getMessage());
        }
    
    }

    @Override
    protected String assignSequenceName() {
        seqName = StringUtils.isEmptyString(unnormalizedSeqName) ? "unknown" : SequenceURINormalizer.normalizeURI(unnormalizedSeqName);
        hasMetric = true;
        return seqName;
    }

    @Override
    protected void quit() {
        super.quit();
        // The state object is released even when the lookup fails, so the response code is read at
        // most once.
        if (httpStateObj != null) {
            try {
                Method m = httpStateObj.getClass().getMethod("getResponseCode");
                httpRespCode = StringUtils.getAsInteger(m.invoke(httpStateObj));
            } catch (Exception e) {
                JavaAgent.logger.debug("[IServer] Unable to fetch http code, Exception: " + e.getMessage());
            }
            httpStateObj = null;
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childTrackersDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childTrackersDuration, isErroneous());
        // Codes of 400 and above, such as 404 or 503, count as Apdex errors. A code of 0 means it
        // was never read, and it takes the normal path, where the duration is rated against the
        // configured threshold and tolerance.
        if(httpRespCode >= 400){
            ((HTTPMetric) metricData).recordHttpRespCode(httpRespCode);
            ((ApdexMetric) metricData).recordErroneousData(getDuration());
        }else{
            ((ApdexMetric) metricData).recordData(getDuration(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold(),
                    seqHeader.getApplicationConfig().getWebSeqConfig().getApdexToleranceThreshold());
        }
        return true;
    }
    
    @Override
    public Map<String, Object> getContextualMetrics() {
        Map<String, Object> xtraMetrics = new LinkedHashMap<String, Object>(4, 1.0f);
        if (httpMethod != null) {    
            xtraMetrics.put("http_method_name", httpMethod);          
        }
        if (queryString != null) {
            xtraMetrics.put("http_query_str", queryString);
        }
        // Zero means the response code was never obtained, so it is left out.
        if (httpRespCode != 0) {
            xtraMetrics.put("httpcode", httpRespCode);
        }
        return xtraMetrics;
    }
}
