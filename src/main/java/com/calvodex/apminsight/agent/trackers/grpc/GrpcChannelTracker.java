/*
 * Captures the method name, method type and target authority of a gRPC client call when a channel
 * call is instrumented. The filled GrpcClientCall is then stored under the object the call
 * returns, and GrpcClientCallTracker's constructor reads it back using its own receiver object.
 */
package com.calvodex.apminsight.agent.trackers.grpc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.sequence.HandHoldingSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

import java.lang.reflect.Method;

public class GrpcChannelTracker extends DefaultTracker implements VoidTracker {

	private GrpcClientCall clientCall;

	public GrpcChannelTracker(BasicPointcutProperties pointcut, Object thisObj, Object[] args) {
		super(pointcut, thisObj, args);
		constructClientCall(thisObj, args);
	}
	
	
	/**
	 * Reads args[0] reflectively as a method descriptor and thisObj for the authority; any failure
	 * is only logged, which leaves clientCall null or partly filled.
	 */
	private void constructClientCall(Object thisObj, Object[] args) {
		try {
			Object methodDescriptor = args[0];
			Method m = methodDescriptor.getClass().getMethod("getFullMethodName");
			String fullMethodName = String.valueOf(m.invoke(methodDescriptor));
			clientCall = new GrpcClientCall(fullMethodName);
			m = methodDescriptor.getClass().getMethod("getType");
			String methodType = ((Enum)m.invoke(methodDescriptor)).name();
			clientCall.setRequestType(methodType);
			m = thisObj.getClass().getMethod("authority");
			m.setAccessible(true);
			String target = String.valueOf(m.invoke(thisObj));
			clientCall.setTarget(target);
		} catch (Throwable th) {
			JavaAgent.logger.warn("Unable to construct grpc client call. Exception: " + th.getMessage());
		}
	}


	@Override
	public void quit(int opcode, Object returnValue) {
		// Nothing is stored when construction failed before the call object existed or when the
		// call returned null.
		if(returnValue != null && clientCall != null) {
			HandHoldingSpace.SPACE.get().storeWithID(returnValue, clientCall);
		}
	}
}
