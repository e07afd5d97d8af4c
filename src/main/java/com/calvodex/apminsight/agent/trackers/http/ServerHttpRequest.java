/*
 * Server-neutral view of an incoming HTTP request. Every method may throw Exception, which lets
 * implementations reach the underlying request object by reflection. getRemoteIP returns null
 * unless an implementation overrides it.
 */
package com.calvodex.apminsight.agent.trackers.http;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public interface ServerHttpRequest {

    String getRequestURL() throws Exception;

    String getRequestURI() throws Exception;

    String getMethod() throws Exception;

    String getQueryString() throws Exception;

    Map getParameterMap() throws Exception;

    String getHeader(String name) throws Exception;

    List<String> getHeaderNames() throws Exception;

    long getContentLength() throws Exception;

    void setCharacterEncoding(String charset) throws Exception;

    String getContextPath() throws Exception;

    default String getRemoteIP() throws Exception{
        return null;
    }

    Map<String, List<String>> recordHeaders(Pattern excludePattern) throws Exception;
}
