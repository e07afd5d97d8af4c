/*
 * Instruments the start of a gRPC server-side call: it creates a GrpcServerCall and its
 * GrpcServerCallTracker, then fills the endpoint and method type from the method definition. The
 * tracker is registered in HandHoldingSpace, stored until consumed under args[0] and, on quit,
 * stored under the returned object. In one argument layout, this tracker itself is also stored
 * under the endpoint name.
 */
package com.calvodex.apminsight.agent.trackers.grpc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.HandHoldingSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

import java.lang.reflect.Method;

public class GrpcServerTracker extends DefaultTracker implements VoidTracker {

	private GrpcServerCallTracker serverCallTracker;

	public GrpcServerTracker(PointcutProperties pointcut, Object thiz, Object[] args) {
		super(pointcut, thiz, args);
		GrpcServerCall serverCall = new GrpcServerCall();
		serverCallTracker = new GrpcServerCallTracker(pointcut, serverCall);
		try {
			// Two argument layouts are handled: when args[1] is a String it is the endpoint and
			// the method definition is args[2]; otherwise args[1] is the definition.
			Object serverMethodDefinition = args[1] instanceof String ? args[2] : args[1];
			Method m = serverMethodDefinition.getClass().getMethod("getMethodDescriptor");
			Object methodDefinition = m.invoke(serverMethodDefinition);
			if(args[1] instanceof String) {
				serverCall.setEndpoint((String)args[1]);
			} else {
				m = methodDefinition.getClass().getMethod("getFullMethodName");
				String endpoint = (String) m.invoke(methodDefinition);
				serverCall.setEndpoint(endpoint);
				HandHoldingSpace.SPACE.get().storeWithID(endpoint, this);
			}
			m = methodDefinition.getClass().getMethod("getType");
			String methodType = ((Enum) m.invoke(methodDefinition)).name();
			serverCall.setRequestType(methodType);
		} catch (Throwable th) {
			JavaAgent.logger
					.debug("Unable to get additional info for grpc server call. Exception: " + th.getLocalizedMessage());
		}
		// Runs after the try block, so the tracker is registered even when reading the call
		// details fails.
		HandHoldingSpace.SPACE.get().storeUntilConsumed(args[0], serverCallTracker);
	}
	
	@Override
	public void quit(int opcode, Object returnValue) {
		super.quit(opcode, returnValue);
		HandHoldingSpace.SPACE.get().storeWithID(returnValue,serverCallTracker);
	}

	public GrpcServerCall getServerCall() {
		return serverCallTracker.getServerCall();
	}

}
