/*
 * Tracks one Quarkus Vert.x HTTP request as the root of a web sequence. The constructor wraps the
 * raw request and response objects in reflection adapters and reads the path, the method and the
 * bytes read at once. The status code and the bytes written are read in quit, after the inherited
 * quit has run. The sequence name is the path without its query string, normalized, or "unknown"
 * when empty. generateMetric and getContextualMetrics then pass these captured values into the
 * component, HTTP and Apdex metrics and the per-request context map.
 */
package com.calvodex.apminsight.agent.trackers.quarkus.vertx;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.HTTPMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.Map;

public class QuarkusVertxRootTracker extends WebSeqRootTracker {

    /**
     * -1 marks a byte count that was never captured, and getContextualMetrics leaves such values
     * out of the map.
     */
    private long bytesIn = -1L;
    private long bytesOut = -1L;
    private VertxResponse response;

    public QuarkusVertxRootTracker(PointcutProperties pointcutProperties, Object request, Object response) {
        // The parent gets nulls, so httpReq must be set before getRequestInfo, which reads from
        // it.
        super(pointcutProperties, null, null);
        this.httpReq = new VertxRequest(request);
        this.response = new VertxResponse(response);

        getRequestInfo();
        setDTReqHeaderPresence();
        setDTResponseHeader(this.response); 
    }

    private void getRequestInfo() {
        try {
            unnormalizedSeqName = httpReq.getRequestURI();
            // Keeps only the part before the first '?', so "/orders?id=5" becomes "/orders".
            unnormalizedSeqName = unnormalizedSeqName.split("\\?")[0];
            httpMethod = httpReq.getMethod();
            bytesIn = httpReq.getContentLength();
            recordHttpHeaders();
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to get request info. Exception: " + th.getMessage());
        }
    }

    @Override
    protected String assignSequenceName() {
        // An empty or missing path gives the name "unknown" instead of a normalized URI.
        seqName = StringUtils.isEmptyString(unnormalizedSeqName) ? "unknown" : SequenceURINormalizer.normalizeURI(unnormalizedSeqName);
        hasMetric = true;
        return seqName;
    }

    @Override
    protected void quit() {
        // The inherited quit runs first, and the status and the bytes written are read only after
        // it returns.
        super.quit();
        try {
            // If either reflective call throws, that value keeps what it held before; bytesOut
            // stays -1.
            httpRespCode = response.getResponseStatus();
            bytesOut = response.getBytesWritten();    
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to get response info. Exception: " + th.getMessage());
        }

    }

    /**
     * The component gets exclusive time: a 120 ms request whose child trackers took 80 ms records
     * 40 ms.
     */
    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childTrackersDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childTrackersDuration, isErroneous());

        // A status such as 404 is counted by response code and recorded as an erroneous Apdex
        // sample; any lower status is scored against the configured Apdex thresholds.
        if (httpRespCode >= 400) {
            ((HTTPMetric) metricData).recordHttpRespCode(httpRespCode);
            ((ApdexMetric) metricData).recordErroneousData(getDuration());
        } else {
            ((ApdexMetric) metricData).recordData(getDuration(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold(), 
                        seqHeader.getApplicationConfig().getWebSeqConfig().getApdexToleranceThreshold());
        }
        // When the byte counts were not captured, they are passed on as -1.
        if (seqHeader.getApplicationConfig().getWebSeqConfig().isCaptureHttpBytesEnabled()) {
            ((HTTPMetric) metricData).recordBytesInOut(bytesIn, bytesOut);
        }
        return true;        
    }

    @Override
    public Map<String, Object> getContextualMetrics() {
        // The parent's map is changed in place and returned.
        Map data = super.getContextualMetrics();
        // 0 is treated as no status captured, so no "httpcode" entry is added.
        if (httpRespCode != 0) {
            data.put("httpcode", httpRespCode);//no i18n
        }
        if (bytesIn != -1L) {
            data.put("hbytesin", bytesIn);//no i18n
        }
        if (bytesOut != -1L) {
            data.put("hbytes", bytesOut);//no i18n
        }
        return data;
    }
    
}
