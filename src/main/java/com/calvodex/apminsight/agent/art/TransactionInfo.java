/*
 * Builds the transaction summary from a RawTransactionData and serializes it as an ordered JSON
 * object. Field names mirror the JSON key values. Timing, thread, CPU, memory, custom-parameter
 * and distributed-trace data come from the raw data and its root tracker. The HTTP request fields
 * come only from WebSeqRootTracker roots of WEB_HTTP sequences. Serialization omits nulls and
 * several zero or negative values.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TransactionInfo implements ARTConstants, JSONStreamAware {
    /**
     * The int flags is_async and transaction_type are emitted as 1 or 0.
     */
    private int is_async;
    private int transaction_type;
    private int dt_count;

    private int httpcode;
    private long bytes_in;
    private long bytes_out;
    private long thread_id;
    private long s_time;
    private long e_time;
    private long cputime;
    private long memalloc;

    private String http_host;
    private String t_name;
    private String http_method_name;
    private String http_query_str;
    private String trace_id;
    private String session_id;
    private String thread_name;

    private Map<String, List<String>> custom_params;
    private Map<String, List<String>> http_headers;
    private Map<String, List<String>> http_input_params;

    public TransactionInfo(RawTransactionData rawData) {
        RootTracker rootTracker = rawData.getRootTracker();
        is_async = rawData.isAsyncRoot() ? 1 : 0;
        // transaction_type is 1 only for WEB_HTTP sequences. Every other sequence type gives 0.
        transaction_type = rootTracker.getSequenceType() == SequenceType.WEB_HTTP ? 1 : 0;
        trace_id = rawData.getTraceid();
        t_name = rootTracker.getUnnormalizedSeqName();

        s_time = rootTracker.getStartTime();
        // Converts the root's duration to an absolute end time. For example, a start of 5000 and a
        // duration of 120 give 5120.
        e_time = s_time + rootTracker.getDuration();

        if(transaction_type == 1 && rootTracker instanceof WebSeqRootTracker) {
            // Only WebSeqRootTracker roots carry these HTTP fields; the async WEB_HTTP roots
            // (SpringServerHttpAdapterTracker, ApacheNioHttpRequestTracker) leave them unset.
            WebSeqRootTracker tracker = (WebSeqRootTracker) rootTracker;
            http_host = tracker.getHttpHost();
            httpcode = tracker.getHttpRespCode();
            bytes_in = tracker.getHttpRequestSize();
            bytes_out = tracker.getHttpBytesWritten();
            http_method_name = tracker.getHttpMethod();
            http_headers = tracker.getHttpHeaders();
            http_input_params = tracker.getHttpParams();
        }

        thread_name = rawData.getThreadName();
        thread_id = rawData.getThreadId();
        // Truncates nanoseconds to whole milliseconds. For example, 2,500,000 ns becomes 2, and
        // anything below 1,000,000 becomes 0, which the serializer then omits.
        cputime = TimeUnit.NANOSECONDS.toMillis(rawData.getCputime());
        // Integer division to kilobytes. For example, 1,500 bytes becomes 1, and under 1024 bytes
        // becomes 0 and is then omitted.
        memalloc = rawData.getMemoryAlloc() / 1024;
        custom_params = rawData.getCustomParams();
        // Narrows the long count to an int.
        dt_count = (int) rawData.getDtCallCount();
    }

    private Map<String, Object> getDataInMap() {
        Map<String, Object> mapData = new LinkedHashMap<>();
        mapData.put(ASYNC, is_async);
        mapData.put(TRANSACTION_TYPE, transaction_type);
        mapData.put(TRACE_ID, trace_id);

        mapData.put(TXN_NAME, t_name);
        mapData.put(HTTP_METHOD, http_method_name);
        mapData.put(HTTP_QUERY_STR, http_query_str);
        mapData.put(HTTP_HOST, http_host);
        mapData.put(HTTP_HEADERS, http_headers);
        mapData.put(HTTP_INPUT_PARAMS, http_input_params);
        mapData.put(SESSION_ID, session_id);

        // Zero passes these checks, so transactions that never set the sizes still emit bytes_in
        // and bytes_out as 0. Only negative sizes are left out.
        if (bytes_in >= 0) {
            mapData.put(BYTES_IN, bytes_in);
        }
        if (bytes_out >= 0) {
            mapData.put(BYTES_OUT, bytes_out);
        }
        // The response code is emitted only when positive. That happens only for WebSeqRootTracker
        // roots that recorded one.
        if (httpcode > 0) {
            mapData.put(TXN_RESP_CODE, httpcode);
        }

        mapData.put(TXN_START_TIME, s_time);
        mapData.put(TXN_END_TIME, e_time);
        if (cputime > 0) {
            mapData.put(TXN_CPU_TIME, cputime);
        }

        if (memalloc > 0) {
            mapData.put(MEMORY_ALLOCATION, memalloc);
        }
        mapData.put(TXN_THREAD_ID, thread_id);
        mapData.put(THREAD_NAME, thread_name);
        if (dt_count > 0) {
            mapData.put(DISTRIBUTED_TRACE_COUNT, dt_count);
        }
        mapData.put(CUSTOM_PARAMS, custom_params);

        // Removes the null-valued keys, which for non-web roots includes every HTTP string and map
        // field.
        mapData.entrySet().removeIf(entry -> entry.getValue() == null);
        return mapData;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(getDataInMap(), out);
    }
}
