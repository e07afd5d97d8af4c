/*
 * Wraps a Netty response object and implements ServerHttpResponse through reflection on its
 * runtime class. The status code comes from getStatus().code(), and header reads and writes go
 * through the object returned by headers(). Bytes written are not tracked and always report zero.
 */
package com.calvodex.apminsight.agent.trackers.netty;

import com.calvodex.apminsight.agent.trackers.http.ServerHttpResponse;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NettyResponse implements ServerHttpResponse{
    private Object response;
    private Class<?> clz;

    public NettyResponse(Object nettyResponse){
        this.response=nettyResponse;
        clz = response.getClass();
    }

    public int getResponseStatus() throws Exception {
        Method m = clz.getMethod("getStatus");
        m.setAccessible(true);
        Object status = m.invoke(response);
        m = status.getClass().getMethod("code");
        m.setAccessible(true);
        // code() must return an Integer; its unboxing gives the numeric HTTP status.
        return (Integer)m.invoke(status);
    }

    public long getBytesWritten() throws Exception { // No I18N
        return 0L;
    }

    public void addHeader(String key, String value) throws Exception {
        Method m = clz.getMethod("headers");
        m.setAccessible(true);
        Object allheaders = m.invoke(response);
        // Looks up add(String, Object) exactly, so the headers class must declare that signature.
        m = allheaders.getClass().getMethod("add", String.class,Object.class);  //No I18N
        m.setAccessible(true);
        m.invoke(allheaders,key,value);
    }

    public String getHeader(String name) throws Exception {
        Method m = clz.getMethod("headers");  //No i18N
        m.setAccessible(true);
        Object allheaders = m.invoke(response);
        m = allheaders.getClass().getMethod("get", String.class);  //No I18N
        m.setAccessible(true);
        return (String)m.invoke(allheaders,name);
    }

    public boolean containsHeader(String name) throws Exception {
        Method m = clz.getMethod("headers");  //No i18N
        m.setAccessible(true);
        Object allheaders = m.invoke(response);
        m = allheaders.getClass().getMethod("contains", String.class);  //No I18N
        m.setAccessible(true);
        // The result is unboxed, so a null from contains() would throw NullPointerException.
        return (Boolean)m.invoke(allheaders,name);
    }

    /**
     * Groups the flat entry list by header name, keeping repeated values in entry order. For
     * example, two "Set-Cookie" entries become one key with two values. Key order is not kept
     * because the result is a HashMap.
     */
    public Map<String, List<String>> getAllHeaders() throws Exception {
        Method m = clz.getMethod("headers");
        m.setAccessible(true);
        Object headers = m.invoke(response);
        m = headers.getClass().getMethod("entries");  //No I18N
        m.setAccessible(true);
        List<Map.Entry<String, String>> entries = (List)m.invoke(headers);

        Map<String, List<String>> headerMap = new HashMap();
        for (Map.Entry<String, String> entry : entries) {
            headerMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue());
        }
        return headerMap;
    }
}
