package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.HTTPMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;

import java.util.Map;

/**
 * Web root at the servlet container (args are the request and the response). At exit it reads
 * the request size, the response status and the bytes written; a status of 400 or above counts as
 * an erroneous request. Nested below another root it has no request and is a plain child.
 */
public class WebSeqResponseCodeTracker extends WebSeqRootTracker {

    public WebSeqResponseCodeTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    @Override
    protected void quit() {
        // Read before super.quit(), which releases the request.
        if (httpReq != null) {
            try {
                httpRequestSize = httpReq.getContentLength();
            } catch (Throwable th) {
                JavaAgent.logger.debug("Unable to get request size for " + seqName + ". Exception: " + th.getMessage());
            }
        }
        super.quit();
        if (httpResp != null) {
            try {
                httpRespCode = httpResp.getResponseStatus();
            } catch (Throwable th) {
                JavaAgent.logger.debug("Unable to get response code for " + seqName + ". Exception: " + th.getMessage());
            }
            try {
                httpBytesWritten = httpResp.getBytesWritten();
            } catch (Throwable th) {
                JavaAgent.logger.debug("Unable to get response size for " + seqName + ". Exception: " + th.getMessage());
            }
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childDuration, isErroneous());
        if (!hasMetric) {
            return false;
        }
        if (httpRespCode >= 400) {
            ((HTTPMetric) metricData).recordHttpRespCode(httpRespCode);
            ((ApdexMetric) metricData).recordErroneousData(getDuration());
        } else {
            super.generateMetric(seqHeader, childDuration, metricData);
        }
        if (seqHeader.getApplicationConfig().getWebSeqConfig().isCaptureHttpBytesEnabled()) {
            ((HTTPMetric) metricData).recordBytesInOut(httpRequestSize, httpBytesWritten);
        }
        return true;
    }

    @Override
    public Map<String, Object> getContextualMetrics() {
        Map<String, Object> data = super.getContextualMetrics();
        // 0 and -1 mean not captured.
        if (httpRespCode != 0) {
            data.put("httpcode", httpRespCode);
        }
        if (httpBytesWritten != -1) {
            data.put("hbytes", httpBytesWritten);
        }
        if (httpRequestSize != -1) {
            data.put("hbytesin", httpRequestSize);
        }
        return data;
    }
}
