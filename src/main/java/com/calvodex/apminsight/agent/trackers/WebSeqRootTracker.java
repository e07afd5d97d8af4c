/*
 * Records one incoming HTTP request as the root of a web transaction sequence and turns it into a
 * named, measured transaction. The constructor wraps the intercepted request, flags a matching
 * distributed-tracing request header, collects request headers and trace ids, and may add a
 * tracing response header. assignSequenceName builds the name from the request URL. quit gathers
 * parameters, remote IP and response headers, trims them, and drops the request reference.
 * normalizeHttpAttributes trims again for export, and getContextualMetrics hands the collected
 * values on. httpContext is computed once and then reused by every later context lookup.
 */
package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.api.CustomTracker;
import com.calvodex.apminsight.agent.config.AppNameDetector;
import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.trackers.http.HttpParamsObfuscator;
import com.calvodex.apminsight.agent.trackers.http.IntegrationServerTracker;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpRequest;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpResponse;
import com.calvodex.apminsight.agent.trackers.http.ServletHttpRequest;
import com.calvodex.apminsight.agent.trackers.http.ServletHttpResponse;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautHttpRequest;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautNettyTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONObject;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

public abstract class WebSeqRootTracker extends AbstractRootTracker
{
     /**
      * Request wrapper, created only in the constructor. It is null when no wrapper was built, and
      * again after quit has run.
      */
     protected ServerHttpRequest httpReq;
     protected ServerHttpResponse httpResp;
     protected String httpMethod= null;
     protected String httpContext = null;
     protected HttpParams httpParams = null;
     protected Map<String,List<String>> httpHeaders;
     protected Map<String,List<String>> respHeaders;  
     protected String httpHost = null;
	   protected int httpRespCode =0;
     protected long httpBytesWritten = -1;
     protected long httpRequestSize = -1;
     protected String rumTraceId;
     protected String syntheticKey;
     /**
      * Set true only by setDTReqHeaderPresence when the tracing id header equals the agent's
      * configured id.
      */
     protected boolean dtHeaderPresent = false;
   		 
	
	
     public WebSeqRootTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args)
     {
     	super(pointcutProperties,thiz,args);
     	try
        {
           // Only a tracker that finds no trackers yet in the sequence book wraps the request;
           // otherwise httpReq stays null and assignSequenceName yields "unknown".
           if(SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0 && args != null && args.length > 0)
           {
        	   // Micronaut passes the request as the second argument; the servlet path takes the
        	   // request from the first argument and the response from the second.
        	   if(this instanceof MicronautNettyTracker)
        		   httpReq = new MicronautHttpRequest(args[1]);
        	   else if (this instanceof IntegrationServerTracker) {
        		   // Integration server trackers return here, so the request, context path and
        		   // headers are not set by this constructor.
        		   return;
        	   }else
        		   httpReq = new ServletHttpRequest(args[0]);
	          	// The context path must be known first, because the header and response steps
	          	// below look up the context's configuration by httpContext.
	          	httpContext = getContextPath();
	          	// The presence flag has to be set before setDTResponseHeader, which reads it.
	          	setDTReqHeaderPresence();
	          	recordHttpHeaders();
           	  if(!(this instanceof MicronautNettyTracker))
           	  {
	           	  setDTResponseHeader(new ServletHttpResponse(args[1]));
           	  }
           }
        }
        catch(Throwable th)
        {
           // Any failure here, such as an argument array too short for the index used, is only
           // logged, and the tracker keeps whatever fields were already set.
           JavaAgent.logger.warn("Couldn't able to create HttpReq object."+th.getMessage());
        }
     }

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.WEB_HTTP;
	}

	/**
	 * Always stores the response for quit. The header is added only when the context exists, is
	 * active, has distributed tracing enabled, and the request carried the matching id. Its value
	 * is a JSON object with the start time, the namespaced name and the instance id.
	 */
	public void setDTResponseHeader(ServerHttpResponse response)
     {
     	try
     	{
     		httpResp = response;
     		ContextInfo context = ContextInfoManager.getInstance().getContextInfoIfPresent(httpContext);
     		if(context != null && context.isActive() && context.getConfig().isDistributedTracingEnabled())
     		{
     			if(isDTHeaderPresent())
     			{
         		  Map<String,Object> dtData = new HashMap<String,Object>();
         		  dtData.put("s_time",startTime);
             	dtData.put("t_name", getSequenceNameSpace());
             	dtData.put("instance_id",context.getInstanceID());
             	response.addHeader("X-Site24x7-DT-Data", JSONObject.toJSONString(dtData));
             	JavaAgent.logger.debug("[DistributedTracing] Adding response header, url "+(this.getSequenceName())+" DT-DATA:"+dtData);
     			}
     		}
     	}
     	 catch (Throwable th) {
           JavaAgent.logger.log(Level.WARN, "Exception while setting dt response header : " + th.getMessage());
         }

     }
     
     /**
      * Runs the parent's quit first, then collects the request data that is only needed once the
      * transaction ends.
      */
     @Override
     protected void quit()
     {
     	super.quit();
        // Parameter capture is skipped when the intercepted class name contains "/jersey/", or
        // when the sequence book's configuration turns off input-parameter recording.
        if(httpReq != null && !pointcutProperties.getInterceptedClassName().contains("/jersey/")
    		&&	SequenceSpace.SEQUENCE_BOOK.get().getConfig().getWebSeqConfig().isRecordSequenceTraceInputParams()) {
				httpParams = new HttpParams(httpReq, getSequenceName());
		  }
		  if(httpReq != null) {
			//Record source IP as custom param
			String remoteIP = null;
			try {
				remoteIP = httpReq.getRemoteIP();
			} catch (Exception e) {
				JavaAgent.logger.error("Unable to fetch request source IP for " + seqName, e);
			}
			if(remoteIP != null) {
				// The caller's IP is stored as a custom parameter, and only when the wrapper
				// returned a non-null value.
				CustomTracker.addParameter("Remote IP",remoteIP);
			}
		  }
		  if(httpResp != null) {
			try {
				respHeaders = recordHttpResponseHeaders(httpResp);
			} catch (Throwable th) {
				JavaAgent.logger.warn("Unable to get response headers for " + seqName, th);
			}
		  }
      // Truncate headers map
      httpHeaders = truncateHeadersMap(httpHeaders, "http request");
      respHeaders = truncateHeadersMap(respHeaders, "http response");
			// Release references after collection is complete
      httpReq = null;
     }
     
     @Override
     public String getSequenceNameSpace()
     {
     	// The type's namespace prefix is placed directly in front of the sequence name, with no
     	// separator.
     	return getSequenceType().getSequenceNamespacePrefix()+getSequenceName(); 
     }
     
     @Override
     protected String assignSequenceName()
    {
       // Without a request wrapper the name is "unknown", and the method returns before hasMetric
       // is set true.
       if(httpReq== null){
          seqName = "unknown";
          return seqName;
        }
        
        httpContext = getContextPath();
        // Falls back to the default context's configuration when no context matches this path.
        WebSequenceConfig webSeqConfig = ContextInfoManager.getInstance().getContextInfoOrDefault(httpContext).getConfig().getWebSeqConfig();
        try
        {

            URL url = new URL(httpReq.getRequestURL());
            // The host is kept to at most 256 characters.
            httpHost = StringUtils.truncateString(url.getHost(),256);
        	// Until the agent is verified, each request may set the application name from the host
        	// (only when auto-detection is on and no name is set). It may also set the server port
        	// from the URL if the port is still -1; java.net.URL reports -1 when the URL names no
        	// explicit port.
        	if( !JavaAgent.getInstance().getAgentConfig().agentVerified){   
            	try {
                	if( JavaAgent.getInstance().getAgentConfig().isAutoAppNameDetectionEnabled() &&
                    	StringUtils.isEmptyString(  JavaAgent.getInstance().getAgentConfig().getApplicationName() ))
                    	AppNameDetector.setAppNamefromReqURL(url.getHost());
            	} catch (Exception e) {
                	JavaAgent.logger.warn("Unable to get host from request url.");
            	}
				try 
				{
					int thisPort = url.getPort();
					if (JavaAgent.getInstance().getAgentConfig().getAgentServerPort() == -1) {
						JavaAgent.getInstance().getAgentConfig().setAgentServerPort(thisPort);
					}
				} 
				catch (java.lang.Exception e)
				{
					JavaAgent.logger.warn("Unable to get port from request url.");
				}                
            }
    
            unnormalizedSeqName = url.getPath();
            seqName = SequenceURINormalizer.normalizeURI(unnormalizedSeqName);
           if(webSeqConfig.canSeqNamingUseRequestURL()) {
              // The prefix is the host, then ":port" only when the port is explicit, then a slash;
              // for example "shop:8080/", or "shop/" when no port is given.
              String hostPart = url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "") + "/";
              unnormalizedSeqName = hostPart + unnormalizedSeqName;
              seqName = hostPart + seqName;
           }
        }
        catch (Exception e) {
           JavaAgent.logger.warn("could not able to get requestURL. Exception: "+e.getMessage());
           // A malformed URL leaves the name "unknown", but the method prefix below can still turn
           // it into "GET - unknown".
           seqName = "unknown";
        }
        
        try
        {
           httpMethod = httpReq.getMethod();
           // With method naming on, "/api/items" becomes "GET - /api/items"; if reading the method
           // fails, the name is kept without a prefix.
           if(webSeqConfig.seqNamingUseMethodName()) {
              unnormalizedSeqName = httpMethod + " - " + unnormalizedSeqName;
              seqName = httpMethod + " - " + seqName;
           }
        
        } catch(Exception e) {}
        
        
        // Any request with a wrapper produces a metric, even when its name fell back to "unknown".
        hasMetric = true;
        return seqName;
     }
     
     
     @Override
     public String getContextPath()
     {
        try
        {
           // The context path is computed once and cached. It is "" when there is no request or
           // context monitoring is off, so such requests use the default context.
           httpContext = httpContext != null ? httpContext : (httpReq != null && JavaAgent.getInstance().agentConfig.isContextMonitoringEnabled() ? httpReq.getContextPath() : "");
        }catch(Exception e)
        {
           JavaAgent.logger.warn("Error getting context path for transaction. Exception: "+e.getMessage());
           httpContext = "";
        }
        return httpContext;
     }
     
     @Override
     public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData)
     {
     	// An erroneous transaction is counted as an error whatever its duration. Otherwise its
     	// duration is rated against the Apdex threshold and the tolerance threshold from the
     	// header's application configuration. The cast requires the metric data to be an
     	// ApdexMetric.
     	if(hasMetric) {
     		if(isErroneous())
     		  ((ApdexMetric) metricData).recordErroneousData(getDuration());
     		else
               ((ApdexMetric) metricData).recordData(getDuration(), seqHeader.getApplicationConfig().getWebSeqConfig().getApdexThreshold(),seqHeader.getApplicationConfig().getWebSeqConfig().getApdexToleranceThreshold());
     	}
     	return hasMetric;
     }
     
     protected void recordHttpHeaders()
     {
        // These three steps run even when header capture is off. The RUM step runs first, so a
        // valid traceparent header then overwrites the trace id it set.
        recordRUMSpecificHeaders();
    	recordSyntheticMonitoringHeader();
        recordOpenTelemetryDTHeader();
     	WebSequenceConfig config = ContextInfoManager.getInstance().getContextInfoOrDefault(httpContext).getConfig().getWebSeqConfig();
     	if (!config.isCaptureHttpHeadersEnabled())
     	  return;
     	try
        {
     	   // A header is left out only when its whole name matches the exclude pattern. The map is
     	   // created lazily, so it stays null when every header is excluded. Only the single value
     	   // returned by getHeader is kept for each name.
     	   Pattern excludePattern = config.getExcludeHttpHeadersPattern();
     	   List<String> headersPresent = httpReq.getHeaderNames();
           for(String header : headersPresent) {
                if(!excludePattern.matcher(header).matches()) {
                   if(httpHeaders == null)  {
                      httpHeaders = new HashMap<>();
                   }
                   httpHeaders.put(header,  Collections.singletonList(httpReq.getHeader(header)));
                }
             }
        } 
        catch(Exception e)
        {
        	JavaAgent.logger.log(Level.WARN,"Couldn't extract HTTP request headers. " + e.getMessage());
        }
     }
     private void recordOpenTelemetryDTHeader() {
         try {
             // A traceparent header has the form version-traceid-parentid-flags, so index 1 is the
             // trace id and index 2 is the parent span id. A missing header ends the attempt
             // silently. "00-abc" sets the trace id and then fails at index 2.
             String[] ids = httpReq.getHeader("traceparent").split("-");
             traceid = ids[1];
             parentSpanId = ids[2];
         }
         catch (Exception e) {}

     }
      
    private void recordSyntheticMonitoringHeader() {
         try {
             // Any synthetic key makes this sequence bypass sampling; the key is also recorded as
             // a custom parameter and returned in the contextual metrics.
             syntheticKey = httpReq.getHeader("Site24x7SyntheticKey");
             if (syntheticKey != null) {
            	 SequenceSpace.SEQUENCE_BOOK.get().setBypassSampling(true);
                 CustomTracker.addParameter("Site24x7SyntheticKey", syntheticKey);
                 JavaAgent.logger.trace("Received Synthetic key '{}' for txn '{}'", syntheticKey, getSequenceName());
             }
         }
         catch (Exception e) {}
 
     }
      
    private void recordRUMSpecificHeaders() {
        try {
            String appKey = httpReq.getHeader("X-SITE24X7-RUM-APPKEY");
            ContextInfo contextInfo = ContextInfoManager.getInstance().getContextInfoIfPresent(httpContext);
            // The RUM app key is registered only on a context that exists and is active.
            if (appKey != null && contextInfo !=null && contextInfo.isActive()) {
                contextInfo.addRumAppKey(appKey);
                JavaAgent.logger.trace("Received RUM appKey '{}' for txn '{}' for context '{}'", appKey, getSequenceName(), contextInfo.getContextName());
            }
        }
        catch (Exception e) {}
		try {
			String rumTraceId = httpReq.getHeader("X-SITE24X7-RUM-TRACEID");
			if (rumTraceId != null) {
				// A RUM trace id replaces any trace id set earlier.
				traceid = rumTraceId;
				JavaAgent.logger.trace("Received RUM traceId '{}' for txn '{}'", rumTraceId, getSequenceName());
			}
		} catch (Exception e) {
		}
		
	}

  @Override
  public Map<String, Object> getContextualMetrics() {

    // Keeps keys in insertion order. "http_method_name" is always present, even when its value is
    // null.
    Map<String, Object> xtraMetrics = new LinkedHashMap<>(4, 1f);
    xtraMetrics.put("http_method_name", httpMethod);
    if (httpParams != null) {
      xtraMetrics.put("http_query_str", httpParams.queryString);
      xtraMetrics.put("http_input_params", httpParams.paramMap);
    }

    if (httpHeaders != null) {
      xtraMetrics.put("http_headers", httpHeaders);
    }
    if (respHeaders != null) {
      xtraMetrics.put("http_resp_headers", respHeaders);
    }
    if(traceid!=null) {
    	xtraMetrics.put("trace_id", traceid);    	
    }
    if(syntheticKey != null) {
    	xtraMetrics.put("Site24x7SyntheticKey", syntheticKey);    	
    }

    return xtraMetrics;
  }
   
  /**
   * HttpParams POJO
   */
  protected static class HttpParams {
      private String queryString;
      private Map<String, List<String>> paramMap;

      public HttpParams(ServerHttpRequest httpReq, String seqName) {
         captureHttpParams(httpReq, seqName);
      }
        
      private void captureHttpParams(ServerHttpRequest httpReq, String seqName) {
        try {
            // The agent's charset is applied before the parameters are read, so they are decoded
            // with it; if this fails, the charset step is only logged and capture continues.
            httpReq.setCharacterEncoding(JavaAgent.getInstance().getAgentConfig().getCharsetEncoding());
        }
        catch(Exception ex) {
            JavaAgent.logger.log(Level.WARN, "Unable to set '{}' as CharacterEncoding for sequence {}. Exception: " + ex);
        }
                
          try {
            queryString = httpReq.getQueryString();
            Map<String, String[]> paramMap = httpReq.getParameterMap();
            // With no parameters, paramMap stays null, and getHttpParams and the contextual
            // metrics carry no parameter map.
            if(paramMap== null || paramMap.isEmpty()) {
               return;
            }
            this.paramMap = new LinkedHashMap<>(paramMap.size());
            for(Entry<String, String[]> entry: paramMap.entrySet()) {
                // At most 30 parameter names are kept, in the request map's iteration order; with
                // 45 parameters, the loop stops once 30 are stored.
                if (this.paramMap.size()  >= 30) {
                   JavaAgent.logger.debug("Truncating http params for sequence {} as it exceeded max size of {}" ,seqName,Integer.valueOf(30));
                   break;
                } else {
                   this.paramMap.put(entry.getKey(), Arrays.asList(entry.getValue()));
                }
                
             }
          } catch(Exception e) {
                JavaAgent.logger.warn("Unable to get HttpParam metrics."+e.getLocalizedMessage());
             }
      }
      
      public Map<String, List<String>> truncateHttpParamEntries() {
          if(this.paramMap == null || this.paramMap.isEmpty()) {
              return paramMap;
          }
          Map<String, List<String>> truncatedMap=new LinkedHashMap<>(this.paramMap.size());
          for(Entry<String, List<String>> elem: this.paramMap.entrySet()) {
             String truncatedKey = StringUtils.truncateString (elem.getKey(), 256);
             List<String> truncatedValues = StringUtils.truncateStringListWithValueSize(HttpParamsObfuscator.obfuscate(truncatedKey, elem.getValue()), 10, 1024);
             truncatedMap.put(truncatedKey, truncatedValues);
          }
          return truncatedMap;
      }

  }
    
  public String getSyntheticKey() {
	return syntheticKey;
  }
  
  public int getHttpRespCode()
  {
     return httpRespCode;
  }
  
  public long getHttpBytesWritten()
  {
     return httpBytesWritten;
  }
  
  public long getHttpRequestSize()
  {
     return httpRequestSize;
  }

  public String getHttpMethod()
  {
     return httpMethod;
  }

  public Map<String, List<String>> getHttpHeaders() {
     return httpHeaders;
  }

   public String getQueryString() {
       // Null until quit has captured the parameters.
       if(httpParams == null) {
           return null;
       }
       return httpParams.queryString;
   }
   
   public Map<String, List<String>> getHttpParams() {
       if(httpParams == null) {
           return null;
       }
       return httpParams.paramMap;
   }
   
   public boolean isDTHeaderPresent() {
   	return dtHeaderPresent;
   }
   
   public void setDTReqHeaderPresence() {
     try
     { 
       	String dtReqHeaderValue =  httpReq.getHeader("X-Site24x7-Id");
       	// The flag becomes true only on an exact, non-empty match with the agent's configured
       	// tracing id; any other value leaves it false.
       	if( !StringUtils.isEmptyString(dtReqHeaderValue) && dtReqHeaderValue.equals( JavaAgent.getInstance().agentConfig.getDistributedTracingId()) )
       		dtHeaderPresent = true;
     }
     catch(Exception e)
     {
       JavaAgent.logger.warn("Unable to set distributed tracing request header value. Exception: "+e.getMessage());
     }
   }
   
   public String getMethod()
   {
      return httpMethod;
   }
   
   public Map<String,List<String>> getRequestHttpHeaders()
   {
      return httpHeaders;
   }
   
   public Map<String,List<String>> getResponseHeaders()
   {
      return respHeaders;
   }
   
   public String getHttpHost()
   {
      return httpHost;
   }
   
   protected Map<String, List<String>> recordHttpResponseHeaders(ServerHttpResponse response) {
		if (response== null) {
			return null;
        }
		// Which headers are kept is decided by the response wrapper, using this request's context
		// path.
		Map<String, List<String>> filteredHeaders = response.getFilteredHeaders(httpContext);
		return filteredHeaders;
	}

	 /**
     * Truncates http properties of seq with the specified limit. 
     */
	public void normalizeHttpAttributes() {
		// Header maps may already have been trimmed in quit; trimming again applies the same
		// limits.
		httpHost = StringUtils.truncateString(httpHost, 256); 
		httpHeaders = truncateHeadersMap(httpHeaders, "http request");
		respHeaders = truncateHeadersMap(respHeaders, "http response");		
		
		if(httpParams != null) {
	    	httpParams.queryString = StringUtils.truncateString(HttpParamsObfuscator.obfuscate(httpParams.queryString),
                   SequenceSpace.SEQUENCE_BOOK.get().getConfig().getWebSeqConfig().getMaxHttpQueryStringLength());
	         httpParams.paramMap = httpParams.truncateHttpParamEntries();
	    }					
	}

    /**
     * Builds a new HashMap, so the original order is lost. Entries with null values are skipped
     * and do not count toward the limit of 30. Keys are cut to 256 characters and values to 10
     * entries of 1024 characters each; with 40 headers, only 30 are kept.
     */
    private Map<String,List<String>> truncateHeadersMap(Map<String,List<String>> headers, String headerType) {
       if(headers == null)
          return null;
          Map<String,List<String>> truncatedHeaders = new HashMap<String,List<String>>();
          for(Entry<String, List<String>> entry : headers.entrySet()) {
             if (truncatedHeaders.size()  >= 30) {
                JavaAgent.logger.debug("Truncating {} headers for sequence {} as it exceeded max size of {}"  , headerType, seqName, Integer.valueOf(30));
                break;
             } 
             else if( entry.getValue() != null ){
                String truncatedKey = StringUtils.truncateString( entry.getKey(), 256 );
                List<String> truncatedValues = StringUtils.truncateStringListWithValueSize(entry.getValue(), 10, 1024);
                truncatedHeaders.put(truncatedKey, truncatedValues);
             }
          } 
          return truncatedHeaders;
    }
    
}
