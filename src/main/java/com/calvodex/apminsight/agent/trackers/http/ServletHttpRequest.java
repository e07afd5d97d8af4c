/*
 * Adapts a servlet-style request object by reflection, so nothing here depends on servlet classes
 * at compile time. Every method looks up its target method by name on the runtime class at each
 * call and invokes it on the stored object. getRemoteIP prefers a forwarding header and falls back
 * to the socket address.
 */
package com.calvodex.apminsight.agent.trackers.http;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ServletHttpRequest implements ServerHttpRequest {

    private Object request;
    private Class requestClass;


    /**
     * requestObj must not be null, since its class is read immediately.
     */
    public ServletHttpRequest(Object requestObj) throws ClassNotFoundException {
        request = requestObj;
        requestClass = requestObj.getClass();
    }

    @Override
    public String getRequestURL() throws Exception {
        Method m = requestClass.getMethod("getRequestURL");
        // The servlet getRequestURL returns a StringBuffer, hence the toString instead of a cast.
        return m.invoke(request).toString();
    }

    @Override
    public String getRequestURI() throws Exception {
        Method m = requestClass.getMethod("getRequestURI");
        return (String) m.invoke(request);
    }

    @Override
    public String getContextPath() throws Exception {
        Method m = requestClass.getMethod("getContextPath");
        return (String) m.invoke(request);
    }

    @Override
    public String getMethod() throws Exception {
        Method m = requestClass.getMethod("getMethod");
        return (String) m.invoke(request);
    }

    @Override
    public String getQueryString() throws Exception {
        Method m = requestClass.getMethod("getQueryString");
        return (String) m.invoke(request);
    }

    @Override
    public Map getParameterMap() throws Exception {
        Method m = requestClass.getMethod("getParameterMap");
        return (Map) m.invoke(request);
    }

    @Override
    public String getHeader(String name) throws Exception {
        Method m = requestClass.getMethod("getHeader",String.class);
        // setAccessible lets invoke succeed when the runtime class is not public even though the
        // method is.
        m.setAccessible(true);
        return (String)m.invoke(request,name);
    }

    @Override
    public List<String> getHeaderNames() throws Exception {
        // The enumeration is copied into a list in the order the server returns the names.
        Enumeration<String> e = (Enumeration<String>) requestClass.getMethod("getHeaderNames").invoke(request);
        List<String> headerNames = new ArrayList<>();
        while(e.hasMoreElements()){
            headerNames.add(e.nextElement());
        }
        return headerNames;
    }

    @Override
    public void setCharacterEncoding(String charset) throws Exception {
        Method m = requestClass.getMethod("setCharacterEncoding", String.class);
        m.setAccessible(true);
        m.invoke(request,charset);
    }

    @Override
    public long getContentLength() throws Exception{
        Method m = requestClass.getMethod("getContentLength");
        m.setAccessible(true);
        // Unboxes the int result, so the servlet value -1 for an unknown length becomes -1L.
        int len = (int)m.invoke(request);
        return (long) len;
    }

    @Override
    public String getRemoteIP() throws Exception{
        // The forwarded header is returned as it is, so behind several proxies it may hold a list
        // such as "client, proxy1".
        String ip = getHeader("X-FORWARDED-FOR");
        if(ip == null){
            Method m = requestClass.getMethod("getRemoteAddr");
            ip = (String)m.invoke(request);
        }
        return ip;
    }

    @Override
    public Map<String, List<String>> recordHeaders(Pattern excludePattern) throws Exception {
        // Returns null for every pattern, so this adapter supplies no recorded headers.
        return null;
    }
}
