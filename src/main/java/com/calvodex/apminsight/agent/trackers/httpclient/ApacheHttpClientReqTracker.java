/*
 * Records an outgoing Apache HTTP client call. The constructor reads the URL and method from the
 * request in args[0], completes a relative URL with the host in args[1], and adds tracing headers
 * before the request is sent. Later, quit reads the tracing data header from whichever object
 * holds the response. Each reflective lookup catches its own failure and falls back to the value
 * already stored in the matching field.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tracks Apache HTTP client calls. Classes under org.apache.commons.httpclient use one set
 * of method names; every other class uses getURI, setHeader, getFirstHeader, getAllHeaders and
 * getStatusLine.
 */
public class ApacheHttpClientReqTracker extends AbstractHttpClientTracker{

    /**
     * Kept from construction until quit; for the commons client the response headers are read from
     * this same request object.
     */
    private Object respObj;


    public ApacheHttpClientReqTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        try {
            // The URL is read first so the trace log line in setDTHeaderInRequest can show it.
            httpUrl = getRequestUrl(args[0]);
            method=getHttpMethod(args[0]);
            setDTHeaderInRequest(args[0]);
            respObj = args[0];
            if ((httpUrl == null || !httpUrl.startsWith("http")) && args.length > 1 && (args[1]) != null) {
                if ((args[1]).getClass().getSimpleName().equals("HostConfiguration")) {
                    Method m = ((args[1]).getClass().getMethod("getHostURL"));
                    httpUrl = m.invoke(args[1]).toString() + (httpUrl != null ? ((httpUrl.length() > 0 && (httpUrl.charAt(0) == '/')) ? httpUrl : "/" + httpUrl) : "/");
                } else {
                    // Any other second argument is turned into text with toString and joined to
                    // the path with the same slash rule.
                    httpUrl = (args[1]).toString() + (httpUrl != null ? ((httpUrl.length() > 0 && (httpUrl.charAt(0) == '/')) ? httpUrl : "/" + httpUrl) : "/");

                }
            }
        } catch (Throwable th) {
                // A failure clears the URL, so later code sees no URL instead of a half-built one.
                httpUrl = null;
                JavaAgent.logger.warn("[ApacheHttpClientTracker] Unable to construct the http url. Exception: " + th.getMessage());

        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        // The pointcut class name is compared in its '/'-separated form. For the commons client
        // the request object carries the response; for the others the return value is the
        // response.
        respObj = (pointcutProperties.getInterceptedClassName().startsWith("org/apache/commons/httpclient") ? respObj : returnValue);
        dtData = getDTHeaderFromResponse(respObj);
        JavaAgent.logger.trace("[DistributedTracing] Incoming response, url " + httpUrl + " DT-DATA:" + dtData);
        // Cleared so the tracker no longer holds the request or response after the call.
        respObj = null;
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            Method getURI = requestObject.getClass().getMethod("getURI");
            getURI.setAccessible(true);
            return getURI.invoke(requestObject) + "";
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "ApacheHttpClientRequest Unable to get request URL. " + th.getMessage());
            // On failure the URL already stored is kept.
            return httpUrl;
        }
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Class<?> clz = requestObject.getClass();
            // Commons request classes give the verb through getName, and the others through
            // getMethod.
            Method m = clz.getMethod((clz.getName().startsWith("org.apache.commons.httpclient")) ? "getName" : "getMethod");
            m.setAccessible(true);
            return m.invoke(requestObject).toString();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient] Unable to get request type. " + th);
            return method;
        }
    }

    @Override
    public int getStatusCode(Object respObj) {
        // An Integer is taken as the status code itself. Otherwise getStatusLine and then
        // getStatusCode are called, and a failure returns the stored statusCode.
        if(respObj instanceof Integer){
            return (Integer)respObj;
        }
        try {
            Method m = respObj.getClass().getMethod("getStatusLine");
            m.setAccessible(true);
            Object statusline = m.invoke(respObj);
            m = statusline.getClass().getMethod("getStatusCode");
            m.setAccessible(true);
            return ((Integer) (m.invoke(statusline)));
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient] Unable to get status code. " + th.getMessage());
            return statusCode;
        }
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {
        try{
            SequenceSpace seqSpace= SequenceSpace.SEQUENCE_BOOK.get();
            // Tracing state is per thread. Headers go in only when that thread's sequence has a
            // config with distributed tracing on.
            if(seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()) {
                Class<?> reqClass=requestObject.getClass();
                // The setter takes two Strings: setRequestHeader on commons classes and setHeader
                // otherwise.
                Method m = reqClass.getMethod((reqClass.getName().startsWith("org.apache.commons.httpclient")) ? "setRequestHeader" : "setHeader", String.class,String.class);
                m.invoke(requestObject,"X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
                // W3C traceparent form: version 00, the root tracker's trace id, this tracker's
                // span id, and flag 01 for sampled.
                String id = "00-"+seqSpace.getRootTracker().getTraceID()+"-"+spanID+"-01";
                m.invoke(requestObject,"traceparent", id);
                JavaAgent.logger.trace("[DistributedTracing] Outgoing request id added to header " + httpUrl);
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN,"Unable to set DT header in request. Exception: " + e.getMessage());
        }
    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try
        {
            Class<?> respClass = respObj.getClass();
            // When the header is missing or the lookup fails, the stored dtData is returned
            // instead.
            Method m = respClass.getMethod((respClass.getName().startsWith("org.apache.commons.httpclient")) ? "getResponseHeader" : "getFirstHeader",String.class);
            m.setAccessible(true);
            Object header = m.invoke(respObj, "X-Site24x7-DT-Data");
            if (header != null) {
                m = header.getClass().getMethod("getValue");
                return (String) m.invoke(header);
            }
        } catch(Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient] Exception while reading response header. " + th.getMessage());
        }
        return dtData;
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, Pattern excludePattern) {
        return extractHeaders(requestObject, true, excludePattern);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, Pattern excludePattern) {
        return extractHeaders(responseObject, false, excludePattern);
    }

    private Map<String, List<String>> extractHeaders(Object headerObject, boolean isRequest, Pattern excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();
        try {
            Class<?> clz = headerObject.getClass();
            // Commons objects have separate request and response getters, picked by the flag;
            // other classes use getAllHeaders for both.
            String methodName = clz.getName().startsWith("org.apache.commons.httpclient") ?
                    (isRequest ? "getRequestHeaders" : "getResponseHeaders") : "getAllHeaders";
            Method m = clz.getMethod(methodName);
            m.setAccessible(true);

            Object[] headerArray = (Object[]) m.invoke(headerObject);

            if (headerArray != null) {
                for (Object headerObj : headerArray) {
                    Method getNameMethod = headerObj.getClass().getMethod("getName");
                    Method getValueMethod = headerObj.getClass().getMethod("getValue");
                    getNameMethod.setAccessible(true);
                    getValueMethod.setAccessible(true);

                    String name = (String) getNameMethod.invoke(headerObj);
                    String value = (String) getValueMethod.invoke(headerObj);

                    // Apply the exclude pattern
                    if (excludePattern.matcher(name).matches()) {
                        // Headers whose whole name matches the pattern are skipped. The pattern is
                        // used without a null check.
                        continue;
                    }

                    // Repeated names share one list in arrival order, so two Accept headers give
                    // Accept -> [a, b].
                    headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                }
            }

        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient] Exception while extracting " + (isRequest ? "request" : "response") + " headers. " + th.getMessage());
        }
        // An empty map, including one left after a caught failure, becomes null.
        return headers.isEmpty() ? null : headers;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            String url = getRequestUrl(requestObject);
            if (url != null && url.contains("?")) {
                // Each '&' pair splits at its first '=', so a=1&a=2&b&c=x=y gives a -> [1, 2] and
                // c -> [x=y]. The pair b has no '=' and is dropped. Values are not URL-decoded.
                String query = url.substring(url.indexOf('?') + 1);
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2) {
                        String key = keyValue[0];
                        String value = keyValue[1];
                        parameters.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                    }
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient] Exception while extracting request parameters. " + th.getMessage());
        }
        // No parameters, or no query at all, gives null.
        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return extractContentSize(requestObject, true);
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return extractContentSize(responseObject, false);
    }

    private long extractContentSize(Object entityObject, boolean isRequest) {
        try{
            // The size is the entity's getContentLength. A null entity or a failure gives -1.
            Method m = entityObject.getClass().getMethod("getEntity");
            m.setAccessible(true);

            Object entityObj = m.invoke(entityObject);
            if(entityObj==null)
            {
                return -1;
            }
            m = entityObj.getClass().getMethod("getContentLength");
            m.setAccessible(true);

            // HttpEntity reports a negative length when the size is unknown, so -1 can also come
            // from here.
            return (Long) m.invoke(entityObj);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient] Exception while extracting " + (isRequest ? "request" : "response") + " size. " + th.getMessage());
        }
        return -1; // Return -1 if size is unknown or an error occurs
    }
}
