/*
 * Records one messaging client call as a leaf external component, keyed by a server address that
 * may be a URL or node information. The signature joins the component, the address, the
 * upper-cased intercepted method name and the error class when there is an error. Metric
 * generation first standardizes the stored address and then records exclusive time and the error
 * flag. quit() releases the client object.
 */
package com.calvodex.apminsight.agent.trackers.messaging;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;

public class MessagingTracker extends DefaultTracker implements IExternalTracker {
    private String serverAddress; // can be a url or node info
    private Object clientObj;

    public MessagingTracker(String serverInfo, PointcutProperties pointcutProperties, Object clientObj, Object[] args) {
        super(pointcutProperties, clientObj, args);
        this.serverAddress = serverInfo;
        this.clientObj = clientObj;
        this.isLeafTracker = true;
    }

    @Override
    public String getTrackerSignature() {
        StringBuilder signature = new StringBuilder(pointcutProperties.getComponent().toString());
        // An address containing '/' contributes only its second slash-separated segment, so
        // "broker/orders" shows "orders"; a null address adds nothing.
        signature.append(serverAddress != null ? " - " + (serverAddress.contains("/") ? serverAddress.split("/")[1] : serverAddress) : "")
                .append(" - " + pointcutProperties.getInterceptedMethodName().toUpperCase())
                .append(isErroneous() ? " - Error: " + error.getClass().getSimpleName() : "");
        return signature.toString();
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        // Overwrites the field, so getServerAddress returns the standardized form after this. The
        // recorded time excludes children: duration 50 and childDuration 20 record 30. metricData
        // must be a ComponentMetric or the cast throws.
        this.serverAddress =  InetAddressUtil.standardizeServerAddress(serverAddress);
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), this.serverAddress, duration - childDuration, isErroneous());
        return true;
    }

    @Override
    protected void quit() {
        super.quit();
        // After quit, getClientObj returns null.
        clientObj = null;
    }
    
    public Object getClientObj() {
        return clientObj;
    }

    @Override
    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverInfo) {
        this.serverAddress = serverInfo;
    }

}
