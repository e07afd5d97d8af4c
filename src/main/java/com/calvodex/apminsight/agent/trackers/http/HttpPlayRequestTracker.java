package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpPlayRequestTracker extends WebSeqRootTracker{
	
	/**
	 * Null until assignSequenceName succeeds; until then getContextualMetrics defers to the
	 * parent.
	 */
	private HttpPlayRequestInfo requestInfo = null;
	private Object thisObj = null;
	/**
	 * Kept as Object but cast to WeakReference<ClassLoader> in assignSequenceName. Any other type
	 * fails that cast, and the catch there turns it into the name "unknown".
	 */
	private Object classLoader = null;
	private Object requestObj = null;
	
	public HttpPlayRequestTracker(PointcutProperties interceptPointMetaData, Object classLoder, Object controllerObj) {
        super(interceptPointMetaData, classLoder, null);
        classLoader = classLoder;
        thisObj = controllerObj;
        httpReq = null;
	}
	
	public HttpPlayRequestTracker(PointcutProperties pointcut, Object request) {
		super(pointcut, null, null);
		requestObj =request;
		httpReq = null;
	}

	@Override
	protected String assignSequenceName(){
		try{
                    // HttpPlayRequestInfo reads every value while it is built, so the controller
                    // and loader references can be released right after.
                    requestInfo = new HttpPlayRequestInfo(thisObj, (WeakReference<ClassLoader>) classLoader, requestObj);
		    unnormalizedSeqName = requestInfo.httpUri;
		    seqName = SequenceURINormalizer.normalizeURI(unnormalizedSeqName);
		    httpMethod = requestInfo.httpMethod;
                    thisObj = null;
                    classLoader = null;
		}catch(Exception e){
			JavaAgent.logger.warn("Unable to determine request uri. Exception: "+e);
			// Any failure gives "unknown", including the case where every reference is null.
			// hasMetric is still set, so a metric is produced either way.
			seqName = "unknown";
		}
		hasMetric = true;
		return seqName;
	}

	@Override
	public boolean isMetricHolded(){
		return hasMetric;
	}

	@Override
	public boolean generateMetric(SequenceHeader seqHeader, int childTrackersDuration, MetricData metricData){
		super.generateMetric(seqHeader, childTrackersDuration, metricData);
		((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(), duration-childTrackersDuration, isErroneous());
		return hasMetric;
	}
	
	@Override
    public void quit(int opcode, Object returnValue) {
        // Clears the references even when assignSequenceName never ran or failed before it could
        // clear them.
        super.quit(opcode, returnValue);
        thisObj = null;
        classLoader = null;
    }

	@Override
	public void quit(Throwable th) {
        super.quit(th);
        thisObj = null;
        classLoader = null;
    }
    
    @Override
    public Map<String, Object> getContextualMetrics() {
    	if(requestInfo == null){
    		return super.getContextualMetrics();
    	}    	
    	
    	// paramMap may be null here, either because input params are not recorded or because the
    	// query had none; it is stored as a null value.
    	Map<String, Object> xtraMetrics = new LinkedHashMap<String, Object>(4,1.0f);
    	
    	xtraMetrics.put("http_method_name", requestInfo.httpMethod);   	
    	xtraMetrics.put("http_input_params", requestInfo.paramMap);
    	
    	return xtraMetrics;
    }
    
    @Override
    public int hashCode() {
    	// The hash follows the pointcut, while equals below reports every object as different,
    	// this instance included.
    	return pointcutProperties.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
    	return false;
    }
	
	/**
	 * Holds the URI, method and query parameters read reflectively from a Play request object.
	 */
	static class HttpPlayRequestInfo{
		
		String httpUri;
	    String httpMethod;
	    Map<String, List<String>> paramMap;

        HttpPlayRequestInfo(Object controllerObj, WeakReference<ClassLoader> playClassLoaderWeakRef, Object requestObj) throws Exception{
        	
        	ClassLoader playClassLoader = null;
        	
        	// The loader reference is dereferenced only when both the request and the controller
        	// are null. Otherwise playClassLoader stays null, which fillIn tolerates because it
        	// only uses the loader in that same case.
        	if(requestObj == null && controllerObj == null && (playClassLoaderWeakRef == null ||  (playClassLoader = playClassLoaderWeakRef.get()) == null)){
        		throw new IllegalArgumentException("all reference to request are null");
        	}
        	
        	fillIn(controllerObj, playClassLoader, requestObj);
        	
        	
        }
        
        private void fillIn(Object thisObj,ClassLoader playClassLoader, Object requestObj) throws Exception{
        	
        	Class clz;
	        Method method;
	        
	        Class[] nullParamtypes = new Class[0];
	        Object[] emptyArgs = new Object[0];
	        
	        if(requestObj == null){
		        // Without a request object, request() is looked up on the controller's class, or
		        // on play.mvc.Controller loaded through the Play loader. It is invoked with a null
		        // target, which works only for a static method.
		        clz = thisObj != null ? thisObj.getClass() : playClassLoader.loadClass("play.mvc.Controller");
		        method = clz.getMethod("request",nullParamtypes);
		    	requestObj = method.invoke(null, emptyArgs);        	
	        }
	    	
	    	clz = requestObj.getClass();
	    	method = clz.getMethod("uri", nullParamtypes);
	    	httpUri = method.invoke(requestObj, emptyArgs).toString();
	    	// The query and one leading slash are removed, and a bare "/" is kept:
	    	// "/users/list?id=3" becomes "users/list", "/?id=3" becomes "/".
	    	int index = httpUri.indexOf('?'); 
	    	httpUri = (index != -1) ? httpUri.substring(0, index) : httpUri;
	    	if(httpUri.length() > 1 && httpUri.startsWith("/")){
	    		httpUri = httpUri.substring(1);
	    	}
	    	
	    	try{
	    		// A missing or failing method() is only logged, leaving httpMethod null.
	    		method = clz.getMethod("method",nullParamtypes);
	        	httpMethod = method.invoke(requestObj, emptyArgs).toString();
	    	}catch(Exception e){
	    		JavaAgent.logger.warn("Couldn't able to get http method name param for sequence: "+httpUri);
	    	}

	    	// This reads the default context's config, not a per-context one.
	    	if(!ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig().isRecordSequenceTraceInputParams()){
	    		return;
	    	}
	    	
	    	try{	    		
	    		method = clz.getMethod("queryString",nullParamtypes);
	        	Map<String, String[]> paramMap = (Map<String, String[]>)method.invoke(requestObj, emptyArgs);   	
	        	// An empty or null map leaves this.paramMap null.
	        	if(paramMap != null && !paramMap.isEmpty()){
	        		this.paramMap = new LinkedHashMap<String, List<String>>(paramMap.size());
	        		for(Map.Entry<String, String[]> entry : paramMap.entrySet()){
	        			this.paramMap.put(entry.getKey(), HttpParamsObfuscator.obfuscate(entry.getKey(), Arrays.asList(entry.getValue())));
	        		}
	        	}
	    	}catch(Exception e){
	    		JavaAgent.logger.warn("Couldn't able to get http query string param for sequence: "+httpUri);
	    	}	    	
        }
    }
}
