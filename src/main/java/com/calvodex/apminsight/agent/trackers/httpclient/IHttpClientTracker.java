/*
 * Contract for HTTP client trackers: read the URL, verb and status from client objects, add and
 * read distributed-tracing headers, and collect headers, query parameters and sizes. These
 * trackers return null for empty header and parameter maps, and -1 when a size cannot be read.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public interface IHttpClientTracker extends IExternalTracker {
    
    String getRequestUrl(Object requestObject);

    String getHttpMethod(Object requestObject);

    int getStatusCode(Object responseObject);

    void setDTHeaderInRequest(Object requestObject);

    String getDTHeaderFromResponse(Object responseObject);

    Map<String, String> getDTdata();

    boolean isDTCall();

    Map<String, List<String>> getRequestHeaders(Object requestObject, Pattern excludePattern);

    Map<String, List<String>> getResponseHeaders(Object responseObject, Pattern excludePattern);

    Map<String, List<String>> getRequestParameters(Object requestObject);

    long getRequestSize(Object requestObject);

    long getResponseSize(Object responseObject);
}
