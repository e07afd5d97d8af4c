/*
 * Tracks one outgoing gRPC call as a leaf, async-capable tracker. It picks up the GrpcClientCall
 * that GrpcChannelTracker stored under this call object, injects a tracing id header into the
 * request metadata, reads tracing data from the response metadata and records the outcome from the
 * call's close status. The collected call data feeds the metric, signature and extra data reported
 * for the call; when no GrpcClientCall was found, the pointcut's component and signature are used
 * instead. Header, size and parameter queries of the HTTP client contract are unsupported and
 * throw.
 */
package com.calvodex.apminsight.agent.trackers.grpc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.HandHoldingSpace;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpClientTrackerUtil;
import com.calvodex.apminsight.agent.trackers.httpclient.IHttpClientTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.org.json.simple.JSONValue;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class GrpcClientCallTracker extends CallerAsyncRootTracker implements IHttpClientTracker{

	private GrpcClientCall clientCall;
	private String serverAddress;
	
	/**
	 * args[0] is kept as the callback object and args[1] is taken as the outgoing metadata; the
	 * call details come from the entry keyed by thizObj, which may be null.
	 */
	public GrpcClientCallTracker(PointcutProperties pointcut, Object thizObj, Object[] args) {
		super(pointcut, null, null);
		isLeafTracker = true;
		setCallbackObj(args[0]);
		setDTHeaderInRequest(args[1]);
		clientCall = (GrpcClientCall) HandHoldingSpace.SPACE.get().getObjectWithID(thizObj);
	}
	
	
	@Override
	public void setDTHeaderInRequest(Object metadata) {
		try {
			// The header is added only when the current sequence's config enables distributed
			// tracing; errors are logged at debug level and the call carries on.
			if(SequenceSpace.SEQUENCE_BOOK.get().getConfig().isDistributedTracingEnabled())
			 {  
				GrpcMetadataHandler.putHeader(metadata, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
			 }
		} catch (Throwable th) {
			JavaAgent.logger.debug("Unable to set DT Header for grpc client call. Exception:"+th.getLocalizedMessage());
		}
	}



	@Override
	public String getDTHeaderFromResponse(Object metadata) {
		try {
			// A missing header stores null, so isDTCall stays false and getMoreData adds no dtdata
			// entry.
			String dtData = GrpcMetadataHandler.getHeader(metadata, "X-Site24x7-DT-Data");
			clientCall.setDtData(dtData);
			return dtData;
		} catch (Throwable th) {
			JavaAgent.logger.debug("Unable to get DT Header for grpc client call. Exception:"+th.getLocalizedMessage());
		}
		return null;
	}
	
	
	/**
	 * Reads the status reflectively: a non-null cause marks the tracker failed, otherwise
	 * completed, before the code's enum name is stored, so a failure while reading the code still
	 * leaves the outcome marked.
	 */
	public void setStatus(Object status) {
		try {
			Throwable th = (Throwable) status.getClass().getMethod("getCause").invoke(status);
			if(th != null) {
				markFailed(th);
			} else {
				markCompleted(null);
			}
			String code = ((Enum)status.getClass().getMethod("getCode").invoke(status)).name();
			clientCall.setStatus(code);
		} catch (Throwable th) {
			JavaAgent.logger.debug("Unable to get status of grpc client call. Exception: " + th.getLocalizedMessage());
		}
	}

	
	@Override
	public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
		// Exclusive time is recorded, e.g. duration 120 with childDuration 20 gives 100; when call
		// data exists, the server address and the instance id taken from the tracing data are
		// recorded too.
		if(clientCall != null) {
			((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(),getServerAddress(),HttpClientTrackerUtil.extractInstanceIdFromDtData(clientCall.getDtData()),duration - childDuration,isErroneous());
		} else {
			((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(),duration - childDuration,isErroneous());
		}
		return true;
	}
	
	
	 @Override
	public String getTrackerSignature() {
		return clientCall == null ? pointcutProperties.getSignature() : clientCall.toString();	
	}
	
	
	@Override
	public Map<String, Object> getMoreData(Map<String, Object> moreData) {
		if(clientCall != null && clientCall.getDtData() != null) {
			// The tracing data is JSON object text and is added as a parsed map.
			Map data = (Map) JSONValue.parse(clientCall.getDtData());
			moreData.put("dtdata", data);
		}
		return moreData;
	}


	@Override
	public String getServerAddress() {
		// Standardized once from the target and cached for later calls.
		if(serverAddress == null) {
			serverAddress = InetAddressUtil.standardizeServerAddress(clientCall.getTarget());
		}
		return serverAddress;
	}
	
	
	@Override
	public String getRequestUrl(Object requestObject) {
		return clientCall.getEndpoint();
	}

	@Override
	public String getHttpMethod(Object requestObject) {
		return clientCall.getRequestType();
	}

	@Override
	public int getStatusCode(Object respObj) {
		// This tracker has no numeric status code, so -1 is always returned.
		return -1;
	}
	

	@Override
	public Map<String,List<String>> getRequestHeaders(Object requestObject,Pattern excludePattern) {
		throw new UnsupportedOperationException("Unimplemented method 'getRequestHeaders'");
	}

	@Override
	public Map<String,List<String>> getResponseHeaders(Object responseObject,Pattern excludePattern) {
		throw new UnsupportedOperationException("Unimplemented method 'getResponseHeaders'");
	}

	@Override
	public Map<String,List<String>> getRequestParameters(Object requestObject) {
		throw new UnsupportedOperationException("Unimplemented method 'getRequestParameters'");
	}

	@Override
	public long getRequestSize(Object requestObject) {
		throw new UnsupportedOperationException("Unimplemented method 'getRequestSize'");
	}

	@Override
	public long getResponseSize(Object responseObject) {
		throw new UnsupportedOperationException("Unimplemented method 'getResponseSize'");
	}

	@Override
	public boolean isDTCall() {
		return clientCall != null && clientCall.isDTCall();
	}

	@Override
	public Map<String, String> getDTdata() {
		if (clientCall != null && clientCall.getDtData() != null) {
			// Parsed again from the stored JSON text on every call.
			return (Map<String, String>) JSONValue.parse(clientCall.getDtData());
		}
		return null;
	}

}
