/*
 * Records an outbound pass-through client call as an external component call, with its endpoint
 * address and response status. The constructor reads the endpoint address from the second argument
 * through a reflective getAddress call and registers the first argument as the callback object.
 * setStatus later walks a chain of reflective calls on a connection object to read the response
 * status code. generateMetric and getTrackerSignature then report the component, the server
 * address (derived lazily from the endpoint) and, when known, the status. Reflection failures are
 * logged and leave endpoint null or status 0.
 */
package com.calvodex.apminsight.agent.trackers.synapse;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpClientTrackerUtil;

import java.lang.reflect.Method;

public class SynapsePassThruClientCallTracker extends CallerAsyncRootTracker implements IExternalTracker {
    private String endpoint, serverAddress;
    private int status;

    public SynapsePassThruClientCallTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        try {
            // Reflection is used because the endpoint type is only known at runtime; an exception
            // here skips the callback registration below as well, since both share one try block.
            Method m = args[1].getClass().getMethod("getAddress");
            endpoint = (String) m.invoke(args[1]);
            // Registering the first argument as the callback object lets the async tracking follow
            // the call to where it completes.
            setCallbackObj(args[0]);
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to get synapse endpointref address, Exception: " + th.getMessage());
        }
    }

    public void setStatus(Object conn) {
        try {
            Method m = conn.getClass().getMethod("getHttpResponse");
            // setAccessible allows the invoke to succeed even when the runtime class of the
            // connection is not public.
            m.setAccessible(true);
            Object response = m.invoke(conn);
            m = response.getClass().getMethod("getStatusLine");
            Object statusline = m.invoke(response);
            m = statusline.getClass().getMethod("getStatusCode");
            // The unboxing cast requires getStatusCode to return an Integer; on any failure in the
            // chain, status keeps its earlier value, 0 if never set.
            status = (Integer) m.invoke(statusline);
        } catch (Throwable th) {
            JavaAgent.logger.warn(
                    "[SynapseClient] Unable to get status code of client call. Exception:" + th.getMessage());
        }
    }

    /**
     * The whole duration is recorded and childDuration is ignored, so time spent in child trackers
     * is not subtracted.
     */
    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), getServerAddress(),
                duration, isErroneous());
        return true;
    }

    @Override
    public String getTrackerSignature() {
        // Without an endpoint there is nothing call-specific to add, so the inherited signature is
        // used.
        if (endpoint == null) {
            return super.getTrackerSignature();
        }
        StringBuilder sb = new StringBuilder(getTrackerSignaturePrefix());
        if (status != 0) {
            sb.append("- ").append(status);
        }
        if (endpoint != null) {
            sb.append(" - ").append(endpoint);
        }
        return sb.toString();
    }

    @Override
    public String getServerAddress() {
        // The address is parsed from the endpoint once and cached; if extraction yields null, it
        // is recomputed on the next call.
        if (serverAddress == null) {
            serverAddress = HttpClientTrackerUtil.extractServerAddress(endpoint);
        }
        return serverAddress;
    }
}
