/*
 * Tracks one call into a cache client as a leaf. The key, taken from the first argument at
 * construction, is combined with the component, the method and the server address into a readable
 * signature and into a normalized one in which long trailing digit runs become "*". When metrics
 * are generated, the server address is standardized and the call's own time, excluding child time,
 * is recorded against the component and address. The address arrives later through setServerAddr,
 * so a signature built before that call leaves it out.
 */
package com.calvodex.apminsight.agent.trackers.cache;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CachedFrameworkTracker extends DefaultTracker implements IExternalTracker {

	private String serverAddr;
	
	private String key = "";
	
	private final int max_key_length= 60;

	public CachedFrameworkTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
		super(pointcutProperties, thiz, args);
		this.isLeafTracker = true;
		try{
			// A String[] first argument such as {"a","b","c"} becomes "a & 2 others", and any
			// other argument type leaves the key empty. A failure while reading, such as an empty
			// args array, is only logged at debug level, so the tracker is still built.
			if(args!=null){
				if(args[0] instanceof String){
					this.key = (String)args[0];
				}
				else if(args[0] instanceof String[]){
					int length = ((String[])args[0]).length;
					if(length > 1){
						this.key = ((String[])args[0])[0] + " & "+(length-1) +" others";
					}
					else {
						this.key = ((String[]) args[0])[0];
					}
				}
				this.key = StringUtils.truncateString(this.key,256);
			}
		}catch (Throwable th){
			if(JavaAgent.logger!=null) JavaAgent.logger.debug("Exception in fetching cache key for "+pointcutProperties.getSignature()+": "+th.getMessage(), th);
		}
	}
	
	@Override
	public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
		// The standardized value overwrites the field, so getServerAddress and any later signature
		// see the standardized form.
		serverAddr = InetAddressUtil.standardizeServerAddress(serverAddr);
		((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), serverAddr, duration-childDuration, this.isErroneous());
		return true;
	}

	public void setServerAddr(String serverAddr) {
		this.serverAddr = serverAddr;
	}
	
	@Override
    public String getTrackerSignature(){
		StringBuilder signature = new StringBuilder();
		signature.append(pointcutProperties.getComponent().toString());
		signature.append(" - ");
		signature.append(pointcutProperties.getInterceptedMethodName().toUpperCase());
		signature.append(" - ");
		// A key over 60 characters is cut to its first 60 plus "..", so a 75-character key is
		// shown as 62 characters.
		signature.append(key.length() > max_key_length ? key.substring(0,max_key_length)+".." : key);
		if(!StringUtils.isEmptyString(serverAddr)) {
			signature.append(" - ");
			try{
				signature.append(serverAddr.split("/")[1]);
			}catch (Exception e){
				signature.append(serverAddr);
			}
		}
		if(this.isErroneous()){
            signature.append(" Error: ");
            signature.append(this.error.getClass().getSimpleName());
        }
		return signature.toString();
	}

	@Override
	public String getServerAddress() {
		return this.serverAddr;
	}
	
	//to break redis keys to patterns
	private static Pattern keyNormalizerPattern = Pattern.compile("[0-9]{6,}$",10);
	
	/**
	 * Replaces a run of six or more digits at the end of the key with "*", so "session:1234567"
	 * becomes "session:*" while "session:12345" stays as it is. If matching throws, for example on
	 * a null key, a warning is logged and the key is returned unchanged.
	 */
	public static String normalizeRedisKey(String key){
		try{
			Matcher normalizer = keyNormalizerPattern.matcher(key);
			key = normalizer.replaceAll("*");
		}catch(Exception e){
			JavaAgent.logger.warn("Exception in normalizing redis key ",e);
		}
		return key;
	}

	@Override
	public String getNormalizedSignature() {
		StringBuilder signature = new StringBuilder();
		signature.append(pointcutProperties.getComponent().toString());
		signature.append(" - ");
		signature.append(pointcutProperties.getInterceptedMethodName().toUpperCase());
		signature.append(" - ");
		// A key over 60 characters is truncated but not normalized, so its digits remain. Only
		// shorter keys get the digit-run replacement.
		signature.append(key.length() > max_key_length ? key.substring(0,max_key_length)+".." : normalizeRedisKey(key));
		return signature.toString();
	}
}
