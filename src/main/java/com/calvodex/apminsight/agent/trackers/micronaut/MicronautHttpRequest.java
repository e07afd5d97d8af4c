/*
 * Adapts a Micronaut server request object to ServerHttpRequest by looking up each accessor
 * through reflection, so every method passes on whatever reflection or the target throws. The full
 * URL is the embedded server's URL plus getPath(). The embedded server is reached through the
 * request's channel handler context and a private handler field. The context path always comes
 * from the default context info, recordHeaders returns null and setCharacterEncoding does nothing.
 */
package com.calvodex.apminsight.agent.trackers.micronaut;

import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class MicronautHttpRequest implements ServerHttpRequest {

    private Object request;

    public MicronautHttpRequest(Object request) {
        this.request = request;
    }

    @Override
    public String getRequestURL() throws Exception {
        Object channelHandlerContext = request.getClass().getMethod("getChannelHandlerContext").invoke(request);
        Method handlerMethod = channelHandlerContext.getClass().getMethod("handler");
        handlerMethod.setAccessible(true);
        Object handler = handlerMethod.invoke(channelHandlerContext);
        // getDeclaredField looks only on the handler's own class, so a field declared on a
        // superclass throws NoSuchFieldException.
        Field embeddedServerField = handler.getClass().getDeclaredField("embeddedServer"); 
        embeddedServerField.setAccessible(true);
        Object embeddedServer = embeddedServerField.get(handler);
        Object embeddedServerUrl = embeddedServer.getClass().getMethod("getURL").invoke(embeddedServer);
        return embeddedServerUrl.toString() + getRequestURI();
    }

    @Override
    public String getRequestURI() throws Exception {
        return (String)request.getClass().getMethod("getPath").invoke(request);
    }

    @Override
    public String getMethod() throws Exception {
        return (String)request.getClass().getMethod("getMethodName").invoke(request);
    }

    @Override
    public String getQueryString() throws Exception {
        Object uri = request.getClass().getMethod("getUri").invoke(request);
        return (String)uri.getClass().getMethod("getQuery").invoke(uri);
    }

    @Override
    public Map<String, String[]> getParameterMap() throws Exception {
        Object params = request.getClass().getMethod("getParameters").invoke(request);
        Object paramMap = params.getClass().getMethod("asMap").invoke(params);
        Set<Map.Entry<String,List<String>>> paramMapEntrySet =  (Set<Map.Entry<String,List<String>>>)paramMap.getClass().getMethod("entrySet").invoke(paramMap);
        Map<String,String[]> parameterMap = new HashMap<>();
        String key;
        String[] values;
        for(Map.Entry<String,List<String>> entry : paramMapEntrySet) {
            key = entry.getKey();
            // For an empty list, toArray(new String[1]) returns the given array, so the value is
            // [null]; a non-empty list gives an array of exactly its size.
            values = (String[])entry.getValue().toArray(new String[1]);
            parameterMap.put(key, values);
        }
        return parameterMap;
    }

    @Override
    public String getHeader(String name) throws Exception {
        Object headers = getAllHeaders();
        // The lookup needs a public get(CharSequence) on the headers object; a get(String) alone
        // would throw NoSuchMethodException.
        return (String)headers.getClass().getMethod("get", CharSequence.class).invoke(headers, name);
    }

    @Override
    public List<String> getHeaderNames() throws Exception {
        Object headers = getAllHeaders();
        Object headerAsMap = headers.getClass().getMethod("asMap").invoke(headers);
        // Get the keySet() of the map
        Object headerNamesSet = headerAsMap.getClass().getMethod("keySet").invoke(headerAsMap);

        // Calling iterator over set
        Method iteratorMethod = headerNamesSet.getClass().getMethod("iterator");
        // The iterator's runtime class may not be public, and invoking even a public method
        // through it would then throw IllegalAccessException without this call.
        iteratorMethod.setAccessible(true);
        Iterator<String> iterator = (Iterator<String>)iteratorMethod.invoke(headerNamesSet);
        List<String> headerNames = new ArrayList<String>();
        while (iterator.hasNext()) {
            headerNames.add(iterator.next());
        } 
        return headerNames;
    }

    @Override
    public long getContentLength() throws Exception {
        // The cast needs a Long from getContentLength(); a null or an Integer result throws.
        return (long)request.getClass().getMethod("getContentLength").invoke(request);
    }

    @Override
    public void setCharacterEncoding(String charset) throws Exception {
        // NO-OP; Read only
    }
    
    @Override
    public Map<String, List<String>> recordHeaders(Pattern excludePattern) throws Exception {
        return null;
    }

    @Override
    public String getContextPath() throws Exception {
        return ContextInfoManager.getInstance().getDefaultContextInfo().getContextName();
    }

    private Object getAllHeaders() throws Exception {
        return request.getClass().getMethod("getHeaders").invoke(request);
    }
}
