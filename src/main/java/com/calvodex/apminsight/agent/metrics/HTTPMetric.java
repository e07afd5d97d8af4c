package com.calvodex.apminsight.agent.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds, for web transactions, a count per HTTP response code recorded (trackers record only
 * error codes) and the summed request and response bytes.
 */
public class HTTPMetric extends ComponentMetric {

    private final Map<String, Integer> httpCodes = new LinkedHashMap<String, Integer>();
    private long bytesIn = -1;
    private long bytesOut = -1;

    public void recordHttpRespCode(int httpCode) {
        addHttpCode(String.valueOf(httpCode), 1);
    }

    /**
     * -1 means the value was not captured and adds nothing.
     */
    public void recordBytesInOut(long bytesIn, long bytesOut) {
        if (bytesIn > -1) {
            this.bytesIn = Math.max(this.bytesIn, 0) + bytesIn;
        }
        if (bytesOut > -1) {
            this.bytesOut = Math.max(this.bytesOut, 0) + bytesOut;
        }
    }

    /**
     * Adds the other metric's codes and bytes into this one and leaves the other unchanged.
     */
    public void recordHTTPData(HTTPMetric httpMetric) {
        for (Map.Entry<String, Integer> entry : httpMetric.httpCodes.entrySet()) {
            addHttpCode(entry.getKey(), entry.getValue());
        }
        recordBytesInOut(httpMetric.bytesIn, httpMetric.bytesOut);
    }

    private void addHttpCode(String httpCode, int count) {
        Integer current = httpCodes.get(httpCode);
        httpCodes.put(httpCode, current == null ? count : current + count);
    }

    /**
     * Adds httpcode (when any code was recorded), bytes_in and bytes_out (when captured).
     */
    @Override
    protected Map<String, Object> getDataInMap() {
        Map<String, Object> data = super.getDataInMap();
        if (!httpCodes.isEmpty()) {
            data.put(HTTP_RESPONSE_CODE, new LinkedHashMap<String, Integer>(httpCodes));
        }
        if (bytesIn > -1) {
            data.put(HTTP_BYTES_IN, bytesIn);
        }
        if (bytesOut > -1) {
            data.put(HTTP_BYTES_OUT, bytesOut);
        }
        return data;
    }
}
