/*
 * Declares a tracing interceptor for Axis2 message flow. The constructor gives the superclass
 * three things: this class's name, a type matcher that accepts either of two named types, and a
 * method matcher for receive, invoke and send. getTracker then builds one MethodTracker for each
 * intercepted call.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.axis2;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

public class Axis2InterceptorDefinition extends TracingInterceptorDefinition
{    
	public Axis2InterceptorDefinition()
	{
		super(Axis2InterceptorDefinition.class.getName(), 
		        new AnyClassTypeMatcher(new ClassMatcher(" org/apache/axis2/engine/AxisEngine"),new InterfaceTypeMatcher(" org/apache/axis2/transport/TransportSender")),
				null, 
				new ManyMethodMatcher(new MethodMatcher("receive","(Lorg/apache/axis2/context/MessageContext;)Lorg/apache/axis2/engine/Handler$InvocationResponse;"),
						new MethodMatcher("invoke","(Lorg/apache/axis2/context/MessageContext;)Lorg/apache/axis2/engine/Handler$InvocationResponse;"),
						new MethodMatcher("send","(Lorg/apache/axis2/context/MessageContext;)V")));
	}

    @Override
	public Tracker getTracker(String interceptedClzName, String interceptedMethName, Object thisObj, Object[] args) 
	{
		// Unlike the cache interceptors, no component is overridden here, so the properties carry
		// only the class and method names.
		return new MethodTracker(new BasicPointcutProperties(interceptedClzName, interceptedMethName), thisObj, args);
	}

}
