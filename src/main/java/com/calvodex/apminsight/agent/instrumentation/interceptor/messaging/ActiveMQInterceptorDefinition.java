package com.calvodex.apminsight.agent.instrumentation.interceptor.messaging;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.messaging.MessagingTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;

/**
 * Traces ActiveMQ producer send and consumer receive. The send overloads, javax and jakarta, all
 * end in one send, so only the outermost call of a thread is tracked.
 */
public class ActiveMQInterceptorDefinition extends TracingInterceptorDefinition {

    public ActiveMQInterceptorDefinition() {
        super(
                ActiveMQInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("org/apache/activemq/ActiveMQMessageProducer"),
                        new ClassMatcher("org/apache/activemq/ActiveMQMessageConsumer")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("send", "/.*/"),
                        new MethodMatcher("receive", "/.*/"),
                        new MethodMatcher("receiveNoWait", "/.*/")
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object clientObj, Object[] args) {
        if (SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker() instanceof MessagingTracker) {
            return null;
        }
        String serverInfo = null;
        // Host details are gathered only when the agent config allows it for external calls.
        if (JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            serverInfo = extractServerInfo(clientObj);
        }
        // Anonymous subclass so the tracker reports the ACTIVEMQ component.
        BasicPointcutProperties pointcutProperties = new BasicPointcutProperties(className, methodName) {
            @Override
            public Component getComponent() {
                return Component.ACTIVEMQ;
            }
        };
        return new MessagingTracker(serverInfo, pointcutProperties, clientObj, args);
    }

    /**
     * Reads the broker address from the client's session, through its connection's transport, and
     * drops the scheme: "tcp://10.0.0.5:61616" gives "10.0.0.5:61616". Returns null on any
     * failure.
     */
    private String extractServerInfo(Object clientObj) {
        try {
            Object session = getFieldValue(clientObj, "session");
            Object connection = session.getClass().getMethod("getConnection").invoke(session);
            Object transport = connection.getClass().getMethod("getTransport").invoke(connection);
            String address = (String) transport.getClass().getMethod("getRemoteAddress").invoke(transport);
            if (address != null && address.contains("://")) {
                address = address.substring(address.indexOf("://") + 3);
            }
            return address;
        } catch (Throwable t) {
            JavaAgent.logger.log(Level.WARN, "[ActiveMQ] Couldn't extract broker address", t);
            return null;
        }
    }

    /**
     * The session field is declared on the producer's or consumer's class or one of its
     * superclasses.
     */
    private Object getFieldValue(Object obj, String fieldName) throws Exception {
        for (Class<?> clz = obj.getClass(); clz != null; clz = clz.getSuperclass()) {
            try {
                Field f = clz.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
