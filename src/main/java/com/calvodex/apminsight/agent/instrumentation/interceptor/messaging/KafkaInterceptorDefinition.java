/*
 * Traces Kafka producer sends and consumer polls as messaging calls and fills in the broker
 * address for sends. Each matched send or poll gets a MessagingTracker tagged KAFKA, optionally
 * carrying the first cluster node's host:port. When RecordAccumulator.append runs inside a send on
 * the same thread, no tracker is made; instead the open MessagingTracker receives the partition
 * leader's address, so the send's tracker must already be open. All client internals are reached
 * by reflection through the metadata field and the fetch, nodes, leaderFor, host and port methods.
 */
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
import java.lang.reflect.Method;
import java.util.List;

public class KafkaInterceptorDefinition extends TracingInterceptorDefinition {

    public KafkaInterceptorDefinition() {
        // Classes are given in internal slash form and no exclude matcher is used; the JVM
        // descriptors restrict tracing to the listed signatures: one send, two append overloads
        // and two poll overloads.
        super(
                KafkaInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("org/apache/kafka/clients/producer/KafkaProducer"),
                        new ClassMatcher("org/apache/kafka/clients/consumer/KafkaConsumer"),
                        new ClassMatcher("org/apache/kafka/clients/producer/internals/RecordAccumulator")

                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("send", new String[]{"(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;"}),
                        new MethodMatcher("append", new String[]{"(Lorg/apache/kafka/common/TopicPartition;J[B[B[Lorg/apache/kafka/common/header/Header;Lorg/apache/kafka/clients/producer/Callback;JZJ)Lorg/apache/kafka/clients/producer/internals/RecordAccumulator$RecordAppendResult;", "(Lorg/apache/kafka/common/TopicPartition;J[B[B[Lorg/apache/kafka/common/header/Header;Lorg/apache/kafka/clients/producer/Callback;J)Lorg/apache/kafka/clients/producer/internals/RecordAccumulator$RecordAppendResult;"}),
                        new MethodMatcher("poll", new String[]{"(Lorg/apache/kafka/common/utils/Timer;Z)Lorg/apache/kafka/clients/consumer/ConsumerRecords;", "(J)Lorg/apache/kafka/clients/consumer/ConsumerRecords;"})
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object clientObj, Object[] args) {
        // append never gets a tracker of its own; it only updates the one already open.
        if (className.equals("org/apache/kafka/clients/producer/internals/RecordAccumulator") && methodName.equals("append")) {
            updateServerInfoForProducer(args);
            return null;
        }
        String serverInfo = null;
        // Host capture is switched by agent config; when it is off, serverInfo stays null.
        if (JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            serverInfo = extractServerInfo(clientObj);
        }
        // The anonymous subclass fixes the reported component to KAFKA.
        BasicPointcutProperties pointcutProperties = new BasicPointcutProperties(className, methodName) {
            @Override
            public Component getComponent() {
                return Component.KAFKA;
            }
        };
        return new MessagingTracker(serverInfo, pointcutProperties, clientObj, args);
    }

    private String extractServerInfo(Object clientObj) {
        try {
            Object cluster = getClusterObjFromClient(clientObj);
            Method method = cluster.getClass().getMethod("nodes");
            Object nodeList = method.invoke(cluster);
            // An empty node list yields null; otherwise the first node is used, so nodes b1:9092
            // and b2:9092 give "b1:9092".
            if (((List) nodeList).isEmpty()) {
                return null;
            }
            Object node = ((List) nodeList).get(0);
            return extractAddressFromNodeObj(node);
        } catch (Throwable t) {
            JavaAgent.logger.log(Level.WARN, "[Kafka] Couldn't extract server address", t);
            return null;
        }
    }

    private void updateServerInfoForProducer(Object[] args) {
        try {
            // The open tracker is expected to belong to the enclosing send, because append runs
            // within send on the same thread.
            Tracker tOpen = SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker();
            if (tOpen instanceof MessagingTracker) {
                // In both matched append descriptors the first argument is the TopicPartition.
                Object topicPartition = args[0];
                Object clientObj = ((MessagingTracker) tOpen).getClientObj();
                Object cluster = getClusterObjFromClient(clientObj);
                // leader node of the partition the record is appended to
                Object node = cluster.getClass().getMethod("leaderFor", topicPartition.getClass()).invoke(cluster, topicPartition.getClass().cast(topicPartition));
                String address = extractAddressFromNodeObj(node);
                ((MessagingTracker) tOpen).setServerAddress(address);
            }

        } catch (Throwable th) {
            // server address is optional; failures are ignored
        }
    }

    private Object getClusterObjFromClient(Object clientObj) throws Throwable {
        // getDeclaredField looks only at the client's exact runtime class, and setAccessible lets
        // the read succeed even if the field is not public.
        Field metadataField = clientObj.getClass().getDeclaredField("metadata");
        metadataField.setAccessible(true);
        Object metadata = metadataField.get(clientObj);
        // fetch is invoked on the metadata object to obtain the cluster object whose nodes and
        // leaders are then queried.
        return metadata.getClass().getMethod("fetch").invoke(metadata);
    }

    private String extractAddressFromNodeObj(Object node) throws Throwable {
        String host = (String) node.getClass().getMethod("host").invoke(node);
        // String.valueOf turns the boxed port into text, so host "b1" and port 9092 give
        // "b1:9092".
        String port = String.valueOf(node.getClass().getMethod("port").invoke(node));
        String hostPort = host + ":" + port;
        return hostPort;
    }

}
