/*
 * Root tracker for one incoming gRPC call, built around a GrpcServerCall supplied by
 * GrpcServerTracker. The call's endpoint becomes the sequence name and its toString becomes the
 * signature. The close status code is stored on the call. When tracing is enabled, the response
 * metadata gets a JSON header with this call's start time, sequence name and instance id.
 */
package com.calvodex.apminsight.agent.trackers.grpc;

import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.background.BackgroundSeqRootTracker;
import com.calvodex.org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GrpcServerCallTracker extends BackgroundSeqRootTracker {

	public GrpcServerCallTracker(PointcutProperties pointcutProperties, GrpcServerCall serverCall) {
		super(pointcutProperties, null, null);
		this.serverCall = serverCall;
	}

	private GrpcServerCall serverCall;

	@Override
	protected String assignSequenceName() {
		// Falls back to the parent's name only when no server call was given; hasMetric is set
		// either way.
		seqName = serverCall != null ? serverCall.getEndpoint() : super.assignSequenceName();
		hasMetric = true;
		return seqName;
	}

	/**
	 * Only the status code's enum name is kept; any reflection failure is silently ignored.
	 */
	public void setStatus(Object status) {
		try {
			String code = ((Enum) status.getClass().getMethod("getCode").invoke(status)).name();
			serverCall.setStatus(code);
		} catch (Throwable th) {
		}
	}

	public GrpcServerCall getServerCall() {
		return serverCall;
	}

	public boolean isDTHeaderPresent() {
		return serverCall.isDtHeaderPresent();
	}

	public void setResponseHeader(Object metadata) {
		// The header is written only when the default context exists, is active and enables
		// distributed tracing; any error is swallowed.
		try {
			ContextInfo context = ContextInfoManager.getInstance().getDefaultContextInfo();
			if (context != null && context.isActive()) {
				if (context.getConfig().isDistributedTracingEnabled()) {
					Map<String, Object> dtData = new HashMap<>();
					dtData.put("s_time", getStartTime());
					dtData.put("t_name", getSequenceNameSpace());
					dtData.put("instance_id", context.getInstanceID());
					GrpcMetadataHandler.putHeader(metadata,
 "X-Site24x7-DT-Data", JSONObject.toJSONString(dtData));
				}
			}
		} catch (Throwable th) {
		}
	}
	
	
	@Override
	public String getTrackerSignature() {
		return serverCall != null ? serverCall.toString() : super.getTrackerSignature();
	}

}
