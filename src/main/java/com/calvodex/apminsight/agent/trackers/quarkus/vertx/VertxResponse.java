/*
 * Adapts a Vert.x server response object to ServerHttpResponse through reflection, finding each
 * public method by name on the response's runtime class at call time. The status code and bytes
 * written are read for metrics. Headers are written with putHeader and read from the multimap that
 * headers() returns. Reflection and cast failures reach the caller as exceptions.
 */
package com.calvodex.apminsight.agent.trackers.quarkus.vertx;

import com.calvodex.apminsight.agent.trackers.http.ServerHttpResponse;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VertxResponse implements ServerHttpResponse {

    private Object response;
    private Class<?> clz;

    /**
     * Constructor for VertxResponse
     * 
     * @param vertxResponse
     *            the Vert.x server response object, accessed via reflection
     * 
     */

    public VertxResponse(Object vertxResponse) {
        this.response = vertxResponse;
        // Every later lookup uses this class, so the response passed in must be non-null.
        this.clz = response.getClass();
    }

    @Override
    public int getResponseStatus() throws Exception {
        Method m = clz.getMethod("getStatusCode");
        m.setAccessible(true);
        // The Integer result is unboxed, so a null status would throw NullPointerException.
        return (Integer) m.invoke(response);
    }

    @Override
    public long getBytesWritten() throws Exception {
        Method m = clz.getMethod("bytesWritten");
        m.setAccessible(true);
        return (long) m.invoke(response);
    }

    @Override
    public void addHeader(String key, String value) throws Exception {
        // getMethod matches parameter types exactly, so only a putHeader taking (String, String)
        // is found.
        Method m = clz.getMethod("putHeader", String.class, String.class);
        m.setAccessible(true);
        m.invoke(response, key, value);
    }

    @Override
    public String getHeader(String key) throws Exception {
        Method m = clz.getMethod("headers");
        m.setAccessible(true);
        Object multiMap = m.invoke(response);
        // get is looked up on the class of the headers object, not on the response class.
        m = multiMap.getClass().getMethod("get", String.class);
        m.setAccessible(true);
        return (String) m.invoke(multiMap, key);
    }

    @Override
    public boolean containsHeader(String key) throws Exception {
        Method m = clz.getMethod("headers");
        m.setAccessible(true);
        Object multiMap = m.invoke(response);
        m = multiMap.getClass().getMethod("contains", String.class);
        m.setAccessible(true);
        return (boolean) m.invoke(multiMap, key);
    }


    /**
     * Groups entries by name and keeps repeated names in order, so entries ("Set-Cookie","a") and
     * ("Set-Cookie","b") give a map from "Set-Cookie" to ["a", "b"]. No case folding is done here.
     */
    @Override
    public Map<String, List<String>> getAllHeaders() throws Exception {
        Method m = clz.getMethod("headers");
        m.setAccessible(true);
        Object headers = m.invoke(response);
        m = headers.getClass().getMethod("entries");
        m.setAccessible(true);
        List<Map.Entry<String, String>> entries = (List<Map.Entry<String, String>>) m.invoke(headers);
        Map<String, List<String>> headerMap = new HashMap<>();
        for (Map.Entry<String, String> entry : entries) {
            headerMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue());
        }
        return headerMap;
    }
}
