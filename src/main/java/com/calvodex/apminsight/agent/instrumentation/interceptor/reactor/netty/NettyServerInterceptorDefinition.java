package com.calvodex.apminsight.agent.instrumentation.interceptor.reactor.netty;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.netty.ChannelDuplexTracker;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * For entry points to reactor netty HTTP requests
 */
public class NettyServerInterceptorDefinition extends TracingInterceptorDefinition {
	/**
     * CombinedChannelDuplexHandler is matched for every channel, so getTracker checks
     * that its inbound handler is an HTTP server request decoder, in Reactor Netty's pipeline,
     * before tracking.
     */
	
	public NettyServerInterceptorDefinition() {
		super(NettyServerInterceptorDefinition.class.getName(),
				new AnyClassTypeMatcher(
								new ClassMatcher("reactor/netty/http/server/HttpTrafficHandler"),
								new ClassMatcher("io/netty/channel/CombinedChannelDuplexHandler")
						),
				null,
				new MethodMatcher("channelRead", "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;)V")
		);
	}

	@Override
	public Tracker getTracker(String className, String methodName, Object object, Object[] methodParams) {
		Tracker tracker = null;

		if(className.endsWith("CombinedChannelDuplexHandler")){
			// A tracker is started only when this thread has no active transaction. A read on a
			// channel whose thread is already traced does not open a second root.
			if(!SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
				try {
					// The field is read from the direct superclass of the runtime class, so this
					// only works one subclass level below the declaring class. Otherwise the
					// lookup throws, is logged below, and no tracker is made.
					Field f = object.getClass().getSuperclass().getDeclaredField("inboundHandler");
					f.setAccessible(true);
					Object inboundHandler = f.get(object);
					// The check matches on the simple name's suffix only, so any decoder class
					// ending this way qualifies. A null inboundHandler throws and is caught below.
					if(inboundHandler.getClass().getSimpleName().endsWith("HttpServerRequestDecoder")){
						// Only Reactor Netty names its codec reactor.left.httpCodec and follows it
						// with the HttpTrafficHandler that names this root; other servers on the
						// same codec (Micronaut) open their own root.
						Method name = methodParams[0].getClass().getMethod("name");
						name.setAccessible(true);
						if("reactor.left.httpCodec".equals(name.invoke(methodParams[0]))) {
							tracker=new ChannelDuplexTracker((new BasicPointcutProperties(className, methodName)));
						}
					}
				} catch (Throwable th) {
					JavaAgent.logger.warn("[NettyServerInterceptor] Exception before creating ChannelDuplexTracker : " + th.getLocalizedMessage());
				}
			}
		}
		else if(className.endsWith("HttpTrafficHandler")){
			Tracker t = SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker();
			// A tracker is made only when the open tracker is the ChannelDuplexTracker started
			// above, and the message's class is exactly DefaultHttpRequest. Other message types
			// pass untracked.
			if(t instanceof ChannelDuplexTracker && methodParams[1].getClass().getName().equals("io.netty.handler.codec.http.DefaultHttpRequest")){
				tracker = new NettyServerTracker(new BasicPointcutProperties(className, methodName),methodParams[1], (ChannelDuplexTracker) t);
			}
		}
		// null means this call is not traced.
		return tracker;
	}

}
