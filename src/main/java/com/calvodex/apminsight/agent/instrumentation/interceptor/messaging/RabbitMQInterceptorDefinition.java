/*
 * Traces RabbitMQ publish and get calls made on any implementation of Channel as messaging calls
 * tagged RABBITMQ. For each matched call, getTracker can resolve the broker's host:port through
 * the channel's connection by reflection, then hands it to a MessagingTracker along with the call
 * arguments. A failed lookup is logged and leaves the address null, while the tracker is still
 * created.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.messaging;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.messaging.MessagingTracker;
import com.calvodex.org.apache.logging.log4j.Level;

public class RabbitMQInterceptorDefinition extends TracingInterceptorDefinition {

    public RabbitMQInterceptorDefinition() {
        // The interface matcher selects every class implementing Channel; each method lists two
        // descriptors, one of them with an extra leading int parameter.
        super(
                RabbitMQInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("com/rabbitmq/client/Channel")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("basicPublish", new String[]{"(Ljava/lang/String;Ljava/lang/String;ZZLcom/rabbitmq/client/AMQP$BasicProperties;[B)V", "(ILjava/lang/String;Ljava/lang/String;ZZLcom/rabbitmq/client/AMQP$BasicProperties;[B)V"}),
                        new MethodMatcher("basicGet", new String[]{"(Ljava/lang/String;Z)Lcom/rabbitmq/client/GetResponse;", "(ILjava/lang/String;Z)Lcom/rabbitmq/client/GetResponse;"})
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object clientObj, Object[] args) {
        String serverInfo = null;
        // Host capture is switched by agent config; when it is off, the tracker is created with a
        // null address.
        if (JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            serverInfo = extractServerInfo(clientObj);
        }
        BasicPointcutProperties pointcutProperties = new BasicPointcutProperties(className, methodName) {
            @Override
            public Component getComponent() {
                return Component.RABBITMQ;
            }
        };
        return new MessagingTracker(serverInfo, pointcutProperties, clientObj, args);
    }

    private String extractServerInfo(Object clientObj) {
        try {
            Object connection = clientObj.getClass().getMethod("getConnection").invoke(clientObj);
            String hostAddress;
            try{
                // Prefers the numeric IP from the connection's address object; only
                // NoSuchMethodException triggers the fallback to getHost, and any other failure
                // goes to the outer catch.
                Object inetAddress = connection.getClass().getMethod("getAddress").invoke(connection);
                hostAddress = (String) inetAddress.getClass().getMethod("getHostAddress").invoke(inetAddress);
            }
            catch(NoSuchMethodException e){
                hostAddress = (String) connection.getClass().getMethod("getHost").invoke(connection);
            }
            String hostPort = String.valueOf(connection.getClass().getMethod("getPort").invoke(connection));
            return hostAddress+":"+hostPort;
        } catch (Throwable t) {
            JavaAgent.logger.log(Level.WARN, "[RabbitMQ] Couldn't extract broker address", t);
            return null;
        }
    }

}
