/*
 * Converts one Tracker into a span record at construction, copying times, signature, component,
 * external-call details and error data. The record is then serialized as an ordered JSON object
 * with short keys. External components get a host and port parsed from the server address.
 * Database trackers add their joined queries and optional stack trace, and HTTP client trackers
 * add their distributed-trace data. Null fields are dropped before writing.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.tracing.StackTrace;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.IHttpClientTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpanInfo implements ARTConstants, JSONStreamAware {
    private String spanId;
    private String parentSpanId;
    /**
     * Always assigned true or false in the constructor, so this key survives the null filter.
     */
    private Boolean isAsyncCaller;
    private long starttime;
    private long endtime;
    private String signature;
    private String componentName;
    private int isError;
    private StackTrace stacktrace;
    private List<ExceptionInfo> exceptionInfo;
    private int isExternal;
    private String externalHost;
    private int externalPort;
    private Map dtData;
    /**
     * Starts empty so the query concatenation has a base. The value is never null, so "qs" is
     * always emitted, as "" for non-database spans.
     */
    private String dbQuery = "";
    private int methodOrder;

    /**
     * methodOrder comes from the caller and is copied into the "mo" key.
     */
    public SpanInfo(Tracker tracker, int methodOrder) {
        this.spanId = tracker.getSpanID();
        this.parentSpanId = tracker.getParentSpanID();
        this.isAsyncCaller = tracker instanceof CallerAsyncRootTracker;
        this.starttime = tracker.getStartTime();
        // Stored as absolute times. For example, a start of 1000 and a duration of 35 give an end
        // of 1035.
        this.endtime = starttime + tracker.getDuration();
        this.signature = tracker.getTrackerSignature();
        this.methodOrder = methodOrder;
        Component component = tracker.getPointcutProperties().getComponent();
        componentName = component.toString();
        isExternal = component.isExternal()? 1: 0;
        // Host, port, queries and trace data are only filled for components flagged external.
        // Otherwise they keep their defaults: null, 0 and "".
        if(isExternal == 1) {
            if (tracker instanceof IExternalTracker) {
                String address = ((IExternalTracker) tracker).getServerAddress();
                // The address is normalized first, so port and host are parsed from one standard
                // form.
                address = InetAddressUtil.standardizeServerAddress(address);
                this.externalPort = InetAddressUtil.getPort(address);
                this.externalHost = InetAddressUtil.getHostName(address);
            }
            // Each query gets a trailing semicolon. For example, queries "q1" and "q2" become
            // "q1;q2;".
            if (tracker instanceof DatabaseTracker) {
                DatabaseTracker dbTracker = (DatabaseTracker) tracker;
                for (String query : dbTracker.getQueries()) {
                    dbQuery += query+";";
                }
                if(dbTracker.getStackTraceElement()!=null){
                    stacktrace = new StackTrace(dbTracker.getStackTraceElement());
                }
            } else if(tracker instanceof IHttpClientTracker) {
                dtData = ((IHttpClientTracker) tracker).getDTdata();
            }
        }
        // An error replaces any database stack trace with the error's own trace. The single
        // ExceptionInfo is timestamped at the span's end time.
        if(tracker.getErrorCause() != null) {
            isError = 1;
            exceptionInfo = new ArrayList<>();
        exceptionInfo.add(new ExceptionInfo(endtime , tracker.getErrorCause()));
            stacktrace = new StackTrace(tracker.getErrorCause().getStackTrace());
        }
        else {
            isError = 0;
        }
    }

    private Map getDataInMap() {
        Map<String, Object> mapData = new LinkedHashMap<>();
        mapData.put(SPAN_ID, spanId);

        mapData.put(PARENT_SPAN_ID, parentSpanId);
        mapData.put(IS_ASYNC_TRACKER, isAsyncCaller);
        mapData.put(METHOD_START_TIME, starttime);
        mapData.put(METHOD_END_TIME, endtime);
        mapData.put(METHOD_NAME, signature);
        mapData.put(COMPONENT_NAME, componentName);
        // Priority is always 1 for every span.
        mapData.put(PRIORITY, 1);
        mapData.put(METHOD_ORDER, methodOrder);
        mapData.put(IS_EXTERNAL, isExternal);
        // Port is omitted when it is 0, which is the default for non-external spans.
        if (externalPort > 0) {
            mapData.put(EXT_CALL_PORT, externalPort);
        }
        mapData.put(EXT_CALL_HOST, externalHost);
        mapData.put(DISTRIBUTED_TRACING, dtData);
        mapData.put(IS_ERROR, isError);
        mapData.put(STACKTRACE, stacktrace);
        mapData.put(EXCEPTION_INFO, exceptionInfo);
        mapData.put(QUERY, dbQuery);
        // Drops the keys whose value is null, such as host, trace data, stack trace and exception
        // list when unset. LinkedHashMap keeps the remaining keys in insertion order.
        mapData.entrySet().removeIf(entry -> entry.getValue() == null);
        return mapData;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(getDataInMap(), out);
    }
}
