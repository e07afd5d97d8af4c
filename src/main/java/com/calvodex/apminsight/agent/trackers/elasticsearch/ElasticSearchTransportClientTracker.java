/*
 * Times an Elasticsearch transport client action and records it as an external component call. The
 * constructor only keeps the argument array. After the base quit, quit reads the action name from
 * args[0], index and type from the request in args[1], then calls actionGet on the listener in
 * args[2] to get the response address or the failure. args is cleared at the end of quit, so quit
 * must run before generateMetric and getTrackerSignature, which read operation, index_type and
 * serverAddress.
 */
package com.calvodex.apminsight.agent.trackers.elasticsearch;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ElasticSearchTransportClientTracker extends DefaultTracker implements IExternalTracker {

    private String operation, serverAddress;
    private StringBuilder index_type;
    /**
     * Held only between construction and quit, so the request objects are not kept after the call
     * ends.
     */
    private Object args[];

    public ElasticSearchTransportClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        isLeafTracker = true;
        this.args = args;
    }

    @Override
    protected void quit() {
        super.quit();
        try {
            // The operation is taken from args[0].name() by reflection.
            operation = (String) args[0].getClass().getMethod("name").invoke(args[0]);

            Class<?> requestClz = args[1].getClass();
            index_type = new StringBuilder();
            try {
                // A request with a single index() is used directly; otherwise indices() gives an
                // array printed as, for example, "[logs-1, logs-2]".
                index_type.append((String) requestClz.getMethod("index").invoke(args[1]));
            } catch (NoSuchMethodException e) {
                Object[] obj = (Object[]) requestClz.getMethod("indices").invoke(args[1]);
                index_type.append(Arrays.deepToString(obj));
            }
            // The index and type parts are joined with a slash, as in "logs / doc" or "[logs-1] /
            // [doc]".
            index_type.append(" / ");
            try {
                index_type.append((String) requestClz.getMethod("type").invoke(args[1]));
            } catch (NoSuchMethodException e) {
                Object[] obj = (Object[]) requestClz.getMethod("types").invoke(args[1]);
                index_type.append(Arrays.deepToString(obj));
            }

        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[ElasticSearchTransportClientTracker] Unable to extract query info for Elasticsearch call. Exception: " + e.getMessage());
        }
        // This runs outside the first try, so the address and error check still happens even when
        // reading the query info failed.
        checkForErrorAndGetAddress(args[2]);
        // Releases the references to the argument objects once their data has been extracted.
        args = null;
    }

    private void checkForErrorAndGetAddress(Object listener) {
        try {
            Method m = listener.getClass().getMethod("actionGet");
            Object response = m.invoke(listener);
            serverAddress = response.getClass().getMethod("remoteAddress").invoke(response).toString();
        } catch (InvocationTargetException ex) {
            // InvocationTargetException means actionGet itself threw. The underlying throwable
            // becomes this tracker's error, and the current sequence is marked as erroneous.
            error = ex.getTargetException();
            SequenceSpace.SEQUENCE_BOOK.get().markSequenceAsErr(error);
        } catch (Throwable th) {
            // Other failures, such as a listener without actionGet, are only logged and do not
            // mark the call as failed.
            JavaAgent.logger.log(Level.WARN, "Exception occurred while checking status of Elasticsearch call. ", th);
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        // Keeps the text after the last '/', so "indices:data/read/search" becomes "search"; a
        // name without '/' is kept whole, because lastIndexOf returns -1.
        operation = operation.substring(operation.lastIndexOf('/') + 1);
        serverAddress = InetAddressUtil.standardizeServerAddress(serverAddress);
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), serverAddress, duration - childDuration, isErroneous());
        return true;
    }

    @Override
    public String getTrackerSignature() {
        StringBuilder signature = new StringBuilder();
        signature.append(pointcutProperties.getComponent().toString());
        signature.append(" - ");
        // The operation is upper-cased in the signature, for example "SEARCH".
        signature.append(operation.toUpperCase());
        if (index_type != null) {
            signature.append(" - ");
            signature.append(index_type.toString());
        }
        if (!StringUtils.isEmptyString(serverAddress)) {
            signature.append(" - ");
            try {
                signature.append(serverAddress.split("/")[1]);
            } catch (Exception e) {
                signature.append(serverAddress);
            }
        }
        // For a failed call, the error captured from actionGet is named by its simple class name.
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
