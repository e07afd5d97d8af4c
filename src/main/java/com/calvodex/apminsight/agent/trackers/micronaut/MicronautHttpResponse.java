/*
 * Adapts a Micronaut response object to ServerHttpResponse entirely through reflection, so each
 * method passes on the exceptions of the lookup or the target. Status and byte count come from
 * code() and getContentLength(). Reading a single header, checking for one and listing all headers
 * all go through getHeaders(), and adding a header calls header(key, value) on the response
 * itself. getAllHeaders turns every asMap() value into a list of strings.
 */
package com.calvodex.apminsight.agent.trackers.micronaut;

import com.calvodex.apminsight.agent.trackers.http.ServerHttpResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MicronautHttpResponse implements ServerHttpResponse {

    private Object response;

    public MicronautHttpResponse(Object response) {
        this.response = response;
    }

    @Override
    public int getResponseStatus() throws Exception {
        return (int)response.getClass().getMethod("code").invoke(response);
    }

    @Override
    public long getBytesWritten() throws Exception {
        // The byte count is the declared content length, not a count of written bytes; the cast
        // needs a Long result.
        return (long)response.getClass().getMethod("getContentLength").invoke(response);
    }

    @Override
    public void addHeader(String key, String value) throws Exception {
        response.getClass().getMethod("header", CharSequence.class,CharSequence.class).invoke(response, key, value);
    }

    @Override
    public String getHeader(String key) throws Exception {
        Object headers=getHeaders();
        return (String)headers.getClass().getMethod("get", CharSequence.class).invoke(headers, key);
    }

    @Override
    public boolean containsHeader(String key) throws Exception {
        Object headers=getHeaders();
        // The lookup here takes String while getHeader uses CharSequence, so the headers object
        // needs both signatures.
        return (boolean)headers.getClass().getMethod("contains", String.class).invoke(headers, key);
    }

    private Object getHeaders() throws Exception {
        return response.getClass().getMethod("getHeaders").invoke(response);
    }

    @Override
    public Map<String, List<String>> getAllHeaders() throws Exception {
        Object headers=response.getClass().getMethod("getHeaders").invoke(response);
        Object headerAsMap= headers.getClass().getMethod("asMap").invoke(headers);
        Map<String, Object> rawHeaderMap = (Map<String, Object>) headerAsMap;
        Map<String, List<String>> headerMap = new HashMap<>();

        // List values are converted element by element with toString, and any other value becomes
        // an immutable one-element list, e.g. {Vary:[a,b], Age:5} gives {Vary:[a,b], Age:[5]}. A
        // null value throws NullPointerException.
        for (Map.Entry<String, Object> entry : rawHeaderMap.entrySet()) {
            if (entry.getValue() instanceof List<?>) {
                List<Object> values = (List<Object>) entry.getValue();
                List<String> stringValues = values.stream().map(Object::toString).collect(Collectors.toList());
                headerMap.put(entry.getKey(), stringValues);
            } else {
                headerMap.put(entry.getKey(), Collections.singletonList(entry.getValue().toString()));
            }
        }
        return headerMap;
    }

}
