/*
 * Wraps a Netty server request object and implements ServerHttpRequest by calling that object's
 * methods through reflection on its runtime class. The URI comes from getPath() or, failing that,
 * uri(), and header access goes through the object returned by headers(). Query string, parameter
 * map, character encoding and context path are not read from the request and return fixed values.
 * recordHeaders gathers all header values except names matching an exclude pattern, and returns
 * null instead of throwing.
 */
package com.calvodex.apminsight.agent.trackers.netty;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class NettyRequest implements ServerHttpRequest{
    private Object request;
    private Class<?> clz;

    public NettyRequest(Object request){
        this.request=request;
        clz=request.getClass();
    }

    public String getRequestURL() throws Exception { // No I18N
        return getRequestURI(); 
    }

    /**
     * Only a missing getPath() triggers the uri() fallback; if uri() is also missing,
     * NoSuchMethodException reaches the caller.
     */
    public String getRequestURI() throws Exception {
        // Prefer getPath, fall back to uri when it is not available
        Method m = null;
        try {
            m = clz.getMethod("getPath");
        } catch (NoSuchMethodException nsme) {
            m = clz.getMethod("uri");
        }
        m.setAccessible(true);
        return (String) m.invoke(request);
    }    

    public String getMethod() throws Exception {
        Method m = clz.getMethod("method");
        m.setAccessible(true);
        // Returns the toString() of whatever method() returns, so a null method object throws
        // NullPointerException.
        return m.invoke(request).toString();
    }

    /**
     * Always empty; NettyServerTracker takes the query string from the text after '?' in the URI
     * instead.
     */
    public String getQueryString() throws Exception { // No I18N
        return ""; // NO I18N
    }  

    public Map getParameterMap() throws Exception { // No I18N
        return null;
    } 

    public String getHeader(String name) throws Exception {
        Method m = clz.getMethod("headers");
        m.setAccessible(true);
        Object allheaders = m.invoke(request);
        m = allheaders.getClass().getMethod("get", String.class); //No I18N
        m.setAccessible(true);
        // Returns the first value the headers object gives for the name, which may be null when
        // the header is absent.
        return (String)m.invoke(allheaders,name);
    }

    public List<String> getHeaderNames() throws Exception {
        Method m = clz.getMethod("headers"); //No I18N
        m.setAccessible(true);
        Object allHeaders = m.invoke(request);
        m = allHeaders.getClass().getMethod("names"); //No I18N
        m.setAccessible(true);
        return new ArrayList((Set)m.invoke(allHeaders));
    }

    /**
     * bytesRead() must return a boxed Long, or the cast throws ClassCastException.
     */
    public long getContentLength() throws Exception {
        Method m = clz.getMethod("bytesRead");
        m.setAccessible(true);
        return (Long)m.invoke(request);
    }

    @Override
    public void setCharacterEncoding(String charset) throws Exception {
        //implementation is not required for netty
    }

    @Override
    public String getContextPath() throws Exception {
        //implementation is not required for netty
        return ""; // No I18N
    }

    /**
     * Returns null when there are no headers, when every name is excluded, or on any failure.
     * Names are tested with matches(), so the pattern must cover the whole name.
     */
    public Map<String, List<String>> recordHeaders(Pattern excludePattern) {
        try{
            Method m = clz.getMethod("headers");  //No I18N
            m.setAccessible(true);
            Object headersMap = m.invoke(request);
            if (headersMap == null){
                JavaAgent.logger.debug("[NettyRequest] Headers map is null.");
                return null;
            }
            m = headersMap.getClass().getMethod("names");  //No I18N
            m.setAccessible(true);
            List<String> names = new ArrayList((Set)m.invoke(headersMap));
            if (names == null || names.isEmpty()){
                return null;
            }
            Map<String, List<String>> recordedHttpHeaders = new HashMap<String, List<String>>();
            for (String name : names) {
                if (!excludePattern.matcher(name).matches()) {
                    // getAll returns every value of a repeated header, so one name can map to
                    // several values.
                    m = headersMap.getClass().getMethod("getAll", String.class);  //No I18N
                    m.setAccessible(true);
                    List<String> values = (List)m.invoke(headersMap,name);
                    recordedHttpHeaders.put(name, values);
                }
            }
            if (recordedHttpHeaders.size() <= 0) {
                return null;
            }
            return recordedHttpHeaders;
        }catch (Throwable th){
            JavaAgent.logger.warn("Unable to record netty request http headers. Exception: " + th.getMessage());
            return null;
        }
    }
}
