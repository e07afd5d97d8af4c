/*
 * Adapts a Vert.x server request, held as a plain Object, to ServerHttpRequest by finding and
 * calling its public methods by name through reflection. Nothing is cached, so each call repeats
 * the getMethod lookup and the invoke. Multimap results from params() and headers() are read
 * through their names() and getAll() methods. Most methods let reflection and cast failures reach
 * the caller; recordHeaders instead catches them, logs and returns null.
 */
package com.calvodex.apminsight.agent.trackers.quarkus.vertx;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class VertxRequest implements ServerHttpRequest {

    /**
     * Must be non-null, because the constructor calls getClass on it at once.
     */
    private Object request;
    private Class<?> clz;

    public VertxRequest(Object request) {
        this.request = request;
        // Every lookup goes against this runtime class, and getMethod finds only public methods.
        this.clz = request.getClass();
    }

    @Override
    public String getRequestURL() throws Exception {
        StringBuilder sb = new StringBuilder();
        Method m = clz.getMethod("scheme");//no i18n
        m.setAccessible(true);
        sb.append(m.invoke(request));
        sb.append("://");//no i18n
        m = clz.getMethod("host");//no i18n
        m.setAccessible(true);
        sb.append(m.invoke(request));
        m = clz.getMethod("path");//no i18n
        m.setAccessible(true);
        Object path = m.invoke(request);
        if (!String.valueOf(path).startsWith("/")) {
            sb.append('/');
        }
        sb.append(path);
        return sb.toString();
    }

    @Override
    public String getRequestURI() throws Exception {
        Method m = clz.getMethod("path");//no i18n
        m.setAccessible(true);
        // The result is cast straight to String, so a path() that returns another type throws
        // ClassCastException.
        return (String) m.invoke(request);
    }

    @Override
    public String getMethod() throws Exception {
        Method m = clz.getMethod("method");//no i18n
        m.setAccessible(true);
        // The result is converted with toString rather than cast, so a non-String method value
        // still yields its text.
        return m.invoke(request).toString();
    }

    @Override
    public String getQueryString() throws Exception {
        Method m = clz.getMethod("query");//no i18n
        m.setAccessible(true);
        return (String) m.invoke(request);
    }

    /**
     * Collects every value of each parameter name into an array, so "?a=1&a=2" gives a map from
     * "a" to ["1", "2"].
     */
    @Override
    public Map getParameterMap() throws Exception {
        Method m = clz.getMethod("params");//no i18n
        m.setAccessible(true);
        Object multimap = m.invoke(request);
        m = multimap.getClass().getMethod("names");//no i18n
        m.setAccessible(true);
        Set<String> keys = (Set<String>) m.invoke(multimap);

        // getAll is resolved once on the multimap's class and reused for every key.
        m = multimap.getClass().getMethod("getAll", String.class);//no i18n
        m.setAccessible(true);
        Map<String, String[]> params = new HashMap<>();
        for (String key : keys) {
            List<String> values = (List<String>) m.invoke(multimap, key);
            params.put(key, values.toArray(new String[values.size()]));
        }
        return params;
    }

    @Override
    public String getHeader(String name) throws Exception {
        Method m = clz.getMethod("getHeader", String.class);//no i18n
        m.setAccessible(true);
        return (String) m.invoke(request, name);
    }

    @Override
    public List<String> getHeaderNames() throws Exception {
        Method m = clz.getMethod("headers");//no i18n
        m.setAccessible(true);
        Object multimap = m.invoke(request);
        m = multimap.getClass().getMethod("names");//no i18n
        m.setAccessible(true);
        return new ArrayList<>((Set<String>) m.invoke(multimap));
    }

    @Override
    public long getContentLength() throws Exception {
        // The bytes read from the request are reported as the content length; the cast unboxes the
        // result, so a null result throws.
        Method m = clz.getMethod("bytesRead");//no i18n
        m.setAccessible(true);
        return (long) m.invoke(request);
    }

    @Override
    public void setCharacterEncoding(String charset) throws Exception {
        
    }

    @Override
    public String getContextPath() throws Exception {
        // No context path is reported, so callers get the URI from path() unchanged.
        return "";
    }

    /**
     * Returns the headers whose names do not match excludePattern, each with all its values. It
     * returns null when the headers object is null, when it has no names, when every name is
     * excluded, or when any step throws.
     */
    @Override
    public Map<String, List<String>> recordHeaders(Pattern excludePattern) {//To Do :pass head obj and avoid getting again.
        try {
            Method m = clz.getMethod("headers");//no i18n
            m.setAccessible(true);
            Object headersMap = m.invoke(request);
            if(headersMap == null) {
                JavaAgent.logger.debug("[VertxRequest] Headers map is null.");
               return null;
            }
            m = headersMap.getClass().getMethod("names");
            m.setAccessible(true);

            List<String> names = new ArrayList<>((Set<String>)m.invoke(headersMap));
            if (names == null || names.size() <= 0) {
                return null;
            }
            Map<String, List<String>> recordedHttpHeaders = new HashMap<>();
            for (String name : names) {
                // matches() must match the whole name, so the pattern "auth.*" excludes
                // "authorization" but not "x-authorization".
                if (!excludePattern.matcher(name).matches()) {
                    m = headersMap.getClass().getMethod("getAll", String.class);//no i18n
                    m.setAccessible(true);
                    List<String> values = (List<String>) m.invoke(headersMap, name);
                    recordedHttpHeaders.put(name, values);
                }
            }
            if (recordedHttpHeaders.size() <= 0) {
                return null;
            }
            return recordedHttpHeaders;
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to record vertx http headers. Exception: " + th.getMessage());
            return null;
        }
    }
    
}
