/*
 * Records an outgoing call from an object exposing configuration(), from which uri and method are
 * read, and marks the tracker as a leaf. quit takes response() from the return value, then reads
 * its status code and the DT-data header from responseHeaders(). setDTHeaderInRequest adds the
 * agent's distributed-tracing id to a public headers field. Header maps, query parameters and
 * sizes are not collected; those methods return null or -1.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ReactorHttpClientTracker extends AbstractHttpClientTracker {
    public ReactorHttpClientTracker(PointcutProperties interceptPointMetaData, Object thiz, Object[] args) {
        super(interceptPointMetaData, thiz, args);
        isLeafTracker = true;
        extractInfo(thiz);
    }

    private void extractInfo(Object thiz) {
        try {
            // Url and method both come from the configuration object; if configuration() fails
            // neither is set and the failure is only logged.
            Method method = thiz.getClass().getMethod("configuration");
            method.setAccessible(true);
            Object config = method.invoke(thiz);
            httpUrl = getRequestUrl(config);
            this.method = getHttpMethod(config);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ReactorHttpClient] Unable to extract client details. Exception: " + th.getMessage());
        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        try {
            // A null return value, or one lacking response(), throws here and is logged, leaving
            // statusCode and dtData unchanged; the status and header reads each catch their own
            // failures.
            Method method = returnValue.getClass().getMethod("response");
            method.setAccessible(true);
            Object response = method.invoke(returnValue);
            statusCode = getStatusCode(response);
            dtData = getDTHeaderFromResponse(response);
            JavaAgent.logger.trace("[DistributedTracing] Incoming response, url " + httpUrl + " DT-DATA:" + dtData);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ReactorHttpClient] Unable to extract response details. Exception: " + th.getMessage());
        }
    }

    @Override
    public String getRequestUrl(Object config) {
        try {
            Method method = config.getClass().getMethod("uri");
            method.setAccessible(true);
            String reqUrl = method.invoke(config).toString();
            JavaAgent.logger.debug("[ReactorHttpClient] Extracted request URL: " + reqUrl);
            return reqUrl;
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ReactorHttpClient] Unable to extract request URL. Exception: " + th.getMessage());
            // A failed url lookup yields the literal "unknown", so httpUrl is non-null once
            // extractInfo reaches this call.
            return "unknown";
        }
    }

    @Override
    public String getHttpMethod(Object config) {
        try {
            Method method = config.getClass().getMethod("method");
            method.setAccessible(true);
            return method.invoke(config).toString();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ReactorHttpClient] Unable to extract HTTP method. Exception: " + th.getMessage());
        }
        // A failed method lookup gives null, not the stored method.
        return null;
    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            // status() and then code() are read; any failure gives -1 instead of the stored
            // statusCode.
            Method m = respObj.getClass().getMethod("status");
            m.setAccessible(true);
            Object status = m.invoke(respObj);
            m = status.getClass().getMethod("code");
            m.setAccessible(true);
            return (int) m.invoke(status);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ReactorHttpClient] Unable to get status code. Exception: " + th.getMessage());
            return -1;
        }
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {
        try {
            // getField finds only public fields, including inherited ones; a null headers value
            // leaves the request untouched.
            Field field = requestObject.getClass().getField("headers");
            field.setAccessible(true);
            Object headers = field.get(requestObject);
            if (headers != null) {
                Method method = headers.getClass().getMethod("add", String.class, String.class);
                method.setAccessible(true);
                method.invoke(headers, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[Netty Reactory httpclient] Unable to set DT header. Exception: " + th.getMessage());
        }
    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {
            Method method = respObj.getClass().getMethod("responseHeaders");
            method.setAccessible(true);
            Object headers = method.invoke(respObj);
            if (headers == null) {
                return null;
            }
            Method getMethod = headers.getClass().getMethod("get", String.class);
            getMethod.setAccessible(true);
            // The header object's string form is returned; a null headers object or a missing
            // header gives null.
            Object dtHeader = getMethod.invoke(headers, "X-Site24x7-DT-Data");
            if (dtHeader == null) {
                return null;
            }
            return dtHeader.toString();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ReactorHttpClient] Unable to extract DT header from response. Exception: " + th.getMessage());
        }
        return null;
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, Pattern excludePattern) {
        return null;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, Pattern excludePattern) {
        return null;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        return null;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return -1;
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return -1;
    }

    @Override
    public String getTrackerSignature() {
        // The prefix is added only when a url was stored; e.g. after a failed configuration()
        // call, httpUrl is unset and the plain superclass signature is used.
        if(httpUrl == null){
            return super.getTrackerSignature();
        }
        return "[ReactorNettyHttpClient] " + super.getTrackerSignature();
    }
}
