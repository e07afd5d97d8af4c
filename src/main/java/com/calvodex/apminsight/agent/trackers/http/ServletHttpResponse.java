/*
 * Adapts a servlet-style response object by reflection. Where containers name methods differently,
 * the runtime class name, stored once at construction, selects the method to call. Given a null
 * response, both fields stay null and every method throws NullPointerException.
 */
package com.calvodex.apminsight.agent.trackers.http;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServletHttpResponse implements ServerHttpResponse{

    private Object response;
    private String responseClassName;

    public ServletHttpResponse(Object responseObj) {
        if(responseObj != null ) {
           response = responseObj;
            responseClassName = responseObj.getClass().getName();
        }
    }

    @Override
    public int getResponseStatus() throws Exception {
        // Classes whose names start with "com.ibm" use getStatusCode; all others use getStatus.
        String methodName = responseClassName.startsWith("com.ibm") ? "getStatusCode" : "getStatus";
        return (int)response.getClass().getMethod(methodName).invoke(response);
    }

    @Override
    public long getBytesWritten() throws Exception {
        // Catalina responses try getContentWritten and fall back to getContentCountLong when it is
        // absent. Weblogic responses return an int length, which is widened to long. Every other
        // class gets -1.
        if(responseClassName.startsWith("org.apache.catalina") ){
            try{
                return (long)response.getClass().getMethod("getContentWritten").invoke(response);
            }
            catch(NoSuchMethodException ex){
                return (long)response.getClass().getMethod("getContentCountLong").invoke(response);
            }
        }
        else if(responseClassName.startsWith("weblogic")){
            return (int)response.getClass().getMethod("getContentLength").invoke(response);
        }
        return -1;
    }

    @Override
    public void addHeader(String key, String value) throws Exception{
        // Uses setHeader, so an existing header with the same name is replaced rather than added
        // to.
        Method m = response.getClass().getMethod("setHeader", String.class, String.class);
        m.invoke(response,key,value);
    }

    @Override
    public String getHeader(String key) throws Exception{
        Method m = response.getClass().getMethod("getHeader", String.class);
        Object value = m.invoke(response, key);
        return value == null ? null : value.toString();
    }

    public boolean isCommitted() throws Exception{
        // getDeclaredMethod only finds methods declared on the runtime class itself, not inherited
        // ones. setAccessible allows the call when that declaration is not public.
        Method m = response.getClass().getDeclaredMethod("isCommitted");
        m.setAccessible(true);
        return (boolean)m.invoke(response);
    }

    @Override
    public boolean containsHeader(String key) throws Exception {
        Method m = response.getClass().getDeclaredMethod("containsHeader", String.class);
        m.setAccessible(true);
        return (boolean)m.invoke(response,key);
    }

    @Override
    public Map<String, List<String>> getAllHeaders() throws Exception {
        // The names come from a method declared on the runtime class, while getHeaders may be
        // inherited. Headers with null or empty value collections are left out, and each kept
        // collection is copied into a new list.
        Method m = response.getClass().getDeclaredMethod("getHeaderNames");
        m.setAccessible(true);
        Collection<String> headerNames = (Collection<String>) m.invoke(response);

        m = response.getClass().getMethod("getHeaders", String.class);
        Map<String, List<String>> headerMap = new HashMap<>();
        Collection<String> values;
        for (String headerName : headerNames) {
            values = (Collection<String>) m.invoke(response, headerName);
            if (values != null && !values.isEmpty()) {
                headerMap.put(headerName, new ArrayList<>(values));
            }
        }

        return headerMap;
    }
}
