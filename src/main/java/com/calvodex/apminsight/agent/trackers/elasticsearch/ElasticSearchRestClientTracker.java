/*
 * Times an Elasticsearch low-level REST client request and records it as an external component
 * call. The constructor reads the HTTP method and endpoint from the first argument by reflection,
 * and quit reads the host from the response once the call has ended. generateMetric and
 * getTrackerSignature then use the method, endpoint and server address; each value stays null if
 * its lookup failed.
 */
package com.calvodex.apminsight.agent.trackers.elasticsearch;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;
import java.net.URL;

public class ElasticSearchRestClientTracker extends DefaultTracker implements IExternalTracker {

    private String method;
    private String endpoint;
    private String serverAddress;

    public ElasticSearchRestClientTracker(PointcutProperties interceptPointMetaData, Object thiz, Object[] args) {
        super(interceptPointMetaData, thiz, args);
        isLeafTracker=true;
        // With no arguments, method and endpoint stay null and are later left out of the
        // signature.
        if (args != null && args.length > 0) {
            getRequestDetails(args[0]);//method, endpoint
        }
    }

    private void getRequestDetails(Object requestObj) {
        try {
            Class<?> reqClz = requestObj.getClass();
            Method m = reqClz.getMethod("getMethod");
            // toString is used because the request may return the method and endpoint as
            // non-String objects.
            method = m.invoke(requestObj).toString();

            m = reqClz.getMethod("getEndpoint");
            endpoint = m.invoke(requestObj).toString();
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[ElasticSearchRestClient] Unable to extract query nature. Exception: " + e.getMessage());
        }
    }

    @Override
    public void quit(int opcode, Object respObj) {
        super.quit(opcode, respObj);
        // A null or unexpected response throws inside this try and is logged, leaving
        // serverAddress null.
        try {
            Method m = respObj.getClass().getMethod("getHost");
            Object host = m.invoke(respObj);

            m = host.getClass().getMethod("toURI");
            URL url = new URL((String) m.invoke(host));

            serverAddress = url.getHost() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[ElasticSearchRestClient] Unable to extract host details.", e);
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), InetAddressUtil.standardizeServerAddress(serverAddress), duration - childDuration, isErroneous());
        return true;
    }
    
    @Override
    public String getTrackerSignature() {
        // The signature is built as component, then address, method and endpoint, each after " - "
        // and only when not null. For example, "<component> - es1:9200 - POST - /idx/_search",
        // followed by " Error: " and the exception's simple name if the call failed.
        StringBuilder signature = new StringBuilder();
        signature.append(pointcutProperties.getComponent().toString());
        if (serverAddress != null) {
            signature.append(" - ");
            signature.append(serverAddress);
        }
        if (method != null) {
            signature.append(" - ");
            signature.append(method);
        }
        if (endpoint != null) {
            signature.append(" - ");
            signature.append(endpoint);
        }
        if (isErroneous()) {
            signature.append(" Error: ");
            signature.append(error.getClass().getSimpleName());
        }
        return signature.toString();
    }
    
    @Override
    public String getServerAddress() {
        return serverAddress;
    }
}
