/*
 * Records an outgoing asynchronous HTTP call made through a client whose request exposes getURI,
 * getMethod and setHeader and whose response exposes getStatusLine, getFirstHeader, getAllHeaders
 * and getEntity. All of these are reached by reflection. The constructor takes the callback from
 * the last argument and the URL, method and tracing header from the first. When that URL is not
 * absolute, it is prefixed with the second argument. If no callback was found, quit tries to
 * unwrap one from a returned FutureWrapper. Failed lookups fall back on the inherited field
 * values, and sizes come from the entity's content length.
 */
package com.calvodex.apminsight.agent.trackers.httpclient.async.apache;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AbstractAsyncHttpClientTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tracks and captures data related to asynchronous HTTP client requests.
 * <p>
 * The tracker processes the beginning and termination of asynchronous HTTP
 * calls, extracting information such as the request URL, HTTP method, status
 * code, and headers.
 * </p>
 * 
 */
public class ApacheHttpClientAsyncTracker extends AbstractAsyncHttpClientTracker {

    /**
     * Constructor for ApacheHttpClientAsyncTracker.
     *
     * @param pointcutData the {@link PointcutProperties}
     * @param thiz         the instance of the class being tracked
     * @param args         the arguments used in the HTTP client request
     */
    public ApacheHttpClientAsyncTracker(PointcutProperties pointcutData, Object thiz, Object[] args) {
        // The superclass is given null in place of the request array, so the request is taken only
        // from args here.
        super(pointcutData, thiz, null);
        try {
            // An empty args array makes this throw before any URL is read, which leads to the
            // catch below.
            setCallbackObj(args[args.length - 1]); // last argument of execute will be the callback obj
            httpUrl = getRequestUrl(args[0]);
            method = getHttpMethod(args[0]);
            setDTHeaderInRequest(args[0]);
            if ((httpUrl == null || !httpUrl.startsWith("http")) && args.length > 1 && args[1] != null) {
                httpUrl = args[1].toString() + (httpUrl != null
                        ? (httpUrl.length() > 0 && httpUrl.charAt(0) == '/') ? httpUrl : "/" + httpUrl : "/");
            }
        } catch (Throwable th) {
            // The callback set above is kept even when the URL is cleared here.
            httpUrl = null;
            JavaAgent.logger.warn("[ApacheAsyncHttpClientTracker] Unable to construct the http url. Exception: " + th.getMessage());
        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        // Unwrapping happens only when the constructor stored no callback and the return value's
        // simple class name is exactly "FutureWrapper". getDeclaredField finds "future" only when
        // it is declared on that class itself, not on a superclass.
        if (getCallbackObj() == null && returnValue != null && (returnValue.getClass().getSimpleName().equals("FutureWrapper"))) {
            // unwrap the underlying future from the wrapper
            try {
                Field f = returnValue.getClass().getDeclaredField("future");
                f.setAccessible(true);
                setCallbackObj(f.get(returnValue));
            } catch (Throwable th) {
                JavaAgent.logger.warn("[ApacheAsync] Unable to get callback obj {}", th.getMessage());
            }
        }
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            Method getURI = requestObject.getClass().getMethod("getURI");
            getURI.setAccessible(true);
            // Concatenating with "" means a null URI becomes the string "null" instead of
            // throwing.
            return getURI.invoke(requestObject) + "";
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ApacheAsyncHttpClientRequest] Unable to get request URL. " + th.getMessage());
            return httpUrl;
        }
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Class<?> clz = requestObject.getClass();
            Method m = clz.getMethod("getMethod");
            m.setAccessible(true);
            return m.invoke(requestObject).toString();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheAsyncHttpClient] Unable to get request type. " + th);
            return method;
        }
    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getStatusLine");
            m.setAccessible(true);
            // A null status line makes the next lookup throw, and the catch then returns
            // statusCode.
            Object statusline = m.invoke(respObj);
            m = statusline.getClass().getMethod("getStatusCode");
            m.setAccessible(true);
            return (int) m.invoke(statusline);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheAsyncHttpClient] Unable to get status code. " + th.getMessage());
            return statusCode;
        }
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            if (seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()) {
                Class<?> reqClass = requestObject.getClass();
                // The lookup requires the exact (String, String) signature, and only Exception is
                // caught, so Errors propagate.
                Method m = reqClass.getMethod("setHeader", new Class[] {String.class,String.class});
                m.invoke(requestObject,"X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
                JavaAgent.logger.trace("[DistributedTracing] Outgoing request id added to header " + httpUrl);
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN,"Unable to set DT header in request. Exception: "+e.getMessage());
        }
    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {
            Class<?> respClass = respObj.getClass();
            Method m = respClass.getMethod("getFirstHeader", new Class[] {String.class });
            m.setAccessible(true);
            Object header = m.invoke(respObj,"X-Site24x7-DT-Data");
            // If the header is missing, the method falls through and returns dtData unchanged.
            if (header != null) {
                m = header.getClass().getMethod("getValue");
                return (String) m.invoke(header);
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheAsyncHttpClient] Exception while reading response header. " + th.getMessage());
        }
        return dtData;
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, Pattern excludePattern) {
        return extractHeaders(requestObject, "request", excludePattern);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, Pattern excludePattern) {
        return extractHeaders(responseObject, "response", excludePattern);
    }

    /**
     * objectType only labels the warning; it does not change how the headers are read. A header
     * whose whole name matches excludePattern is skipped, repeated names accumulate their values,
     * and headers gathered before an exception are still returned. An empty result becomes null.
     */
    private Map<String, List<String>> extractHeaders(Object headerObject, String objectType, Pattern excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();
        try {
            Method m = headerObject.getClass().getMethod("getAllHeaders");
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
                    if (!excludePattern.matcher(name).matches()) {
                        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                    }
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheAsyncHttpClient] Exception while extracting " + objectType + " headers. " + th.getMessage());
        }
        return headers.isEmpty() ? null : headers;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            String url = getRequestUrl(requestObject);
            if (url != null && url.contains("?")) {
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
            JavaAgent.logger.warn("[ApacheAsyncHttpClient] Exception while extracting request parameters. " + th.getMessage());
        }
        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return extractContentSize(requestObject, "request");
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return extractContentSize(responseObject, "response");
    }

    /**
     * The size comes from getEntity and then getContentLength. A null entity returns -1 without
     * logging, while an object with no getEntity method logs a warning and also returns -1. The
     * entity's own length is returned as is, including any negative value it reports, and the cast
     * unboxes a Long.
     */
    private long extractContentSize(Object entityObject, String objectType) {
        try {
            Method m = entityObject.getClass().getMethod("getEntity");
            m.setAccessible(true);
            Object entityObj = m.invoke(entityObject);
            if (entityObj == null) return -1L;
            m = entityObj.getClass().getMethod("getContentLength");
            m.setAccessible(true);
            return (long) m.invoke(entityObj);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheAsyncHttpClient] Exception while extracting " + objectType + " size. " + th.getMessage());
        }
        return -1L;
    }
}
