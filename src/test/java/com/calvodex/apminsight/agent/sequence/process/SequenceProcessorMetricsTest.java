/*
 * Tests that trackers built by interceptor definitions, or by TrackerService, and registered in
 * the thread's SequenceSpace produce the expected metric data. Most tests start a
 * SequenceProcessor on a daemon thread and stop it in a finally block. They then poll the
 * MetricStore every 50 ms, up to 100 times, until the processed metric shows up. Metric contents
 * are read by parsing Metric.toString() as JSON and taking its third element. The nested classes
 * provide the getter chains that the tests pass as interceptor arguments.
 */
package com.calvodex.apminsight.agent.sequence.process;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.ClassRetransformationEngine;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.StatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks.JavaUtilLoggingInterceptorDefiniton;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringServletInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.synapse.SynapsePassThruRequestInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.webmethods.WebMethodsInterceptorDefinition;
import com.calvodex.apminsight.agent.metrics.InProcessAgent;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricName;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.TrackerService;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Web transactions with a JDBC call, tracked the way the engine tracks them (definition, then
 * SequenceSpace), handed to a running SequenceProcessor, and read back from the metric store.
 */
class SequenceProcessorMetricsTest {

    /** The request state a webMethods Integration Server passes to HTTPHandler.process. */
    public static class HTTPState {
        /**
         * Returned unchanged by getHttpRequestUrl; runTransaction passes "/shop/orders" and the
         * business-rule test passes "/shop/lost".
         */
        private final String url;
        private final int responseCode;

        HTTPState(String url, int responseCode) {
            this.url = url;
            this.responseCode = responseCode;
        }

        public String getHttpRequestUrl() {
            return url;
        }

        public String getRequestTypeAsString() {
            return "GET";
        }

        public String getHttpRequestUrlQuery() {
            return null;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }

    /** A MySQL statement whose connection metadata gives the JDBC URL. */
    public static class MysqlStatement {
        /**
         * Both getConnection and getMetaData return the same object, so a
         * getConnection().getMetaData().getURL() chain ends at getURL below.
         */
        public MysqlStatement getConnection() {
            return this;
        }

        public MysqlStatement getMetaData() {
            return this;
        }

        public String getURL() {
            // The 3306 in this URL is the value the first test later expects as the MYSQL
            // component's port.
            return "jdbc:mysql://127.0.0.1:3306/shop";
        }
    }

    /** The connection a Synapse SourceHandler is given, with its request and, once answered, its response. */
    public static class NioConnection {
        /**
         * Stays null until the Synapse test assigns it after requestReceived, so getHttpResponse
         * has nothing to return while the request tracker is running.
         */
        Object response;

        public NioConnection getHttpRequest() {
            return this;
        }

        public NioConnection getRequestLine() {
            return this;
        }

        public String getUri() {
            return "/shop/pay";
        }

        public String getMethod() {
            return "POST";
        }

        public Object getHttpResponse() {
            return response;
        }

        public NioConnection getStatusLine() {
            return this;
        }

        public int getStatusCode() {
            // The Synapse test expects exactly this code in the apdex metric's httpcode map.
            return 503;
        }
    }

    /**
     * Opens a webMethods root tracker and a nested JDBC tracker in the thread's SequenceSpace,
     * then quits the inner one before the outer one. Each quit is followed by cleanAndUpdate on
     * the same tracker. Returns the root's sequence name space, which callers use to look up the
     * apdex metric.
     */
    private static String runTransaction(int responseCode) throws Exception {
        SequenceSpace space = SequenceSpace.SEQUENCE_BOOK.get();
        Tracker root = space.transformTracker(new WebMethodsInterceptorDefinition()
                .getTracker("com/wm/app/b2b/server/HTTPDispatch", "process", null, new Object[]{new HTTPState("/shop/orders", responseCode)}));
        assertNotNull(root);
        Tracker db = space.transformTracker(new StatementInterceptorDefinition()
                .getTracker("com/mysql/cj/jdbc/StatementImpl", "executeQuery", new MysqlStatement(), new Object[]{"SELECT * FROM orders"}));
        assertNotNull(db);
        // Keeps the transaction open for at least 5 ms, which the first test relies on when it
        // checks that the total time is at least 5.
        Thread.sleep(5);
        db.quit(176, null);
        space.cleanAndUpdate(db);
        root.quit(172, Boolean.TRUE);
        space.cleanAndUpdate(root);
        return ((RootTracker) root).getSequenceNameSpace();
    }

    /**
     * Expects toString() to give a JSON array whose element at index 2 is an object. Any other
     * shape fails with a ClassCastException.
     */
    private static Map<?, ?> dataOf(Metric metric) {
        return (Map<?, ?>) ((List<?>) JSONValue.parse(metric.toString())).get(2);
    }

    @Test
    void satisfiedAndErroneousRequestsFillOneApdexMetricWithTheirDbComponent() throws Exception {
        InProcessAgent.start();
        SequenceProcessor processor = new SequenceProcessor();
        // The thread is a daemon, so it cannot keep the JVM alive if stop() leaves it running.
        Thread thread = new Thread(processor, "sequence-processor");
        thread.setDaemon(true);
        thread.start();
        try {
            // The first call gets a 200 response and the second a 503. Both share the same URL and
            // so the same name space.
            String nameSpace = runTransaction(200);
            runTransaction(503);

            MetricStore store = MetricStoreController.getMetricStore();
            Map<?, ?> data = null;
            // Waits up to about 5 s for the errors slot to reach 1, which shows that the second,
            // 503 transaction has also been processed.
            for (int i = 0; i < 100; i++) {
                Metric metric = store.findApdexMetric(nameSpace);
                data = metric == null ? null : dataOf(metric);
                // Compares with 1L because numbers from JSONValue.parse come back as Long.
                if (data != null && ((List<?>) data.get("time")).get(4).equals(1L)) {
                    break;
                }
                Thread.sleep(50);
            }
            assertNotNull(data);
            List<?> time = (List<?>) data.get("time");
            // [total, min, max, count, errors]: the 503 is an error, not a graded sample.
            assertEquals(1L, time.get(3));
            assertEquals(1L, time.get(4));
            assertTrue((Long) time.get(0) >= 5);
            // The single graded sample, from the 200 request, lands in the first apdex slot.
            assertEquals(Arrays.asList(1L, 0L, 0L), data.get("apdex"));
            // Only the 503 appears, so the 200 response adds no httpcode entry.
            assertEquals(Collections.singletonMap("503", 1L), data.get("httpcode"));

            Map<?, ?> mysql = null;
            // If several components are named MYSQL, the last one wins.
            for (Object component : (List<?>) data.get("components")) {
                if ("MYSQL".equals(((Map<?, ?>) component).get("name"))) {
                    mysql = (Map<?, ?>) component;
                }
            }
            assertNotNull(mysql);
            assertEquals(Boolean.TRUE, mysql.get("isExt"));
            // One query in each of the two transactions gives a count of 2.
            assertEquals(2L, mysql.get("ct"));
            assertEquals(3306L, mysql.get("port"));

            // The DB trackers look their context-wide metric up with an anonymous MetricName.
            Metric dbLevel = store.getMetric(new MetricName("", "", "db/all/all/dummy-db") {
                @Override
                public String getNameSpace() {
                    return getContextName();
                }
            }, MetricType.RESPONSETIME, false);
            // Parsed directly, since this RESPONSETIME metric's element at index 2 is an array and
            // not the object dataOf expects.
            List<?> dbTime = (List<?>) ((List<?>) JSONValue.parse(dbLevel.toString())).get(2);
            // The queries from both transactions land in this context-wide metric, so its count at
            // index 3 is at least 2.
            assertTrue((Long) dbTime.get(3) >= 2);
        } finally {
            processor.stop();
        }
    }

    @Test
    void businessRuleOnTheStatusCodePushedByTheServerMarksMatchingTransactions() throws Exception {
        InProcessAgent.start();
        // As the service applies custom_config_info from a reply, where JSON numbers are Longs.
        ContextInfoManager.getInstance().getDefaultContextInfo().updateConfig((Map<?, ?>) JSONValue.parse("{\"transaction.business.rules\":"
                + "{\"condition\":\"1\",\"grouping\":true,\"rules\":[{\"id\":1,\"dataSource\":\"response.statusCode\",\"value\":502}]}}"));
        SequenceProcessor processor = new SequenceProcessor();
        Thread thread = new Thread(processor, "sequence-processor");
        thread.setDaemon(true);
        thread.start();
        try {
            SequenceSpace space = SequenceSpace.SEQUENCE_BOOK.get();
            Tracker root = space.transformTracker(new WebMethodsInterceptorDefinition()
                    .getTracker("com/wm/app/b2b/server/HTTPDispatch", "process", null, new Object[]{new HTTPState("/shop/lost", 502)}));
            root.quit(172, Boolean.TRUE);
            space.cleanAndUpdate(root);
            Map<?, ?> data = null;
            // Keeps polling until the isBTxn key appears, not just until the metric exists. The
            // sleep runs even after data arrives.
            for (int i = 0; i < 100 && (data == null || data.get("isBTxn") == null); i++) {
                Metric metric = MetricStoreController.getMetricStore().findApdexMetric(((RootTracker) root).getSequenceNameSpace());
                data = metric == null ? null : dataOf(metric);
                Thread.sleep(50);
            }
            assertNotNull(data);
            // The 502 response matches the configured rule, so the transaction is flagged.
            assertEquals(Boolean.TRUE, data.get("isBTxn"));
        } finally {
            processor.stop();
        }
    }

    @Test
    void eachThrownObjectAndEachLogRecordCountsOnce() throws Exception {
        InProcessAgent.start();
        // Uses reflection to install a ClassRetransformationEngine on the JavaAgent instance only
        // while the private field is still null. An engine already set in the same JVM is left in
        // place.
        Field engine = JavaAgent.class.getDeclaredField("classRetransformEngine");
        engine.setAccessible(true);
        if (engine.get(JavaAgent.getInstance()) == null) {
            engine.set(JavaAgent.getInstance(), new ClassRetransformationEngine(null));
        }
        SequenceProcessor processor = new SequenceProcessor();
        Thread thread = new Thread(processor, "sequence-processor");
        thread.setDaemon(true);
        thread.start();
        try {
            TrackerService service = new TrackerService();
            SequenceSpace space = SequenceSpace.SEQUENCE_BOOK.get();
            // A plain method root with no request, so its result is read later with
            // findBackgroundMetric instead of findApdexMetric.
            RootTracker root = (RootTracker) space.transformTracker(new MethodTracker(new BasicPointcutProperties("com/shop/CheckoutJob", "run"), null, null));
            // java.util.logging calls as the woven Logger.log(Level, ...) hands them over: a warning
            // and an error without a throwable, then an error with one.
            JavaUtilLoggingInterceptorDefiniton jul = new JavaUtilLoggingInterceptorDefiniton();
            // The definition is called directly and its return value is ignored; only what it
            // records on the current sequence matters here.
            jul.getTracker("java/util/logging/Logger", "log", null, new Object[]{java.util.logging.Level.WARNING, "stock low"}, null);
            jul.getTracker("java/util/logging/Logger", "log", null, new Object[]{java.util.logging.Level.SEVERE, "retrying"}, null);
            jul.getTracker("java/util/logging/Logger", "log", null, new Object[]{java.util.logging.Level.SEVERE, "retry failed", new IllegalStateException("gateway")}, null);
            // A controller method throws; Spring's DispatcherServlet hands the same object to
            // processHandlerException and triggerAfterCompletion, and it leaves the root too, where
            // it counts as fatal, not as a warning.
            IllegalStateException thrown = new IllegalStateException("out of stock");
            Tracker controller = space.transformTracker(new MethodTracker(new BasicPointcutProperties("com/shop/CheckoutController", "checkout"), null, null));
            // The exception leaves the controller tracker first.
            service.stopTracker(controller, thrown);
            String spring = SpringServletInterceptorDefinition.class.getName();
            for (String step : new String[]{"processHandlerException", "triggerAfterCompletion"}) {
                // Neither DispatcherServlet step may open a tracker; they only see the same thrown
                // object again.
                assertNull(service.startTracker(spring, "org/springframework/web/servlet/DispatcherServlet", step, null, new Object[]{null, null, null, thrown}, null));
            }
            // The same object leaves the root last.
            service.stopTracker(root, thrown);

            Map<?, ?> logs = null;
            for (int i = 0; i < 100 && logs == null; i++) {
                Metric metric = MetricStoreController.getMetricStore().findBackgroundMetric(root.getSequenceNameSpace());
                logs = metric == null ? null : (Map<?, ?>) dataOf(metric).get("logmetric");
                Thread.sleep(50);
            }
            assertNotNull(logs);
            // Only the WARNING record counts as a warning.
            assertEquals(1L, logs.get("warning"));
            // Two SEVERE records plus the exception that leaves the root make 3.
            assertEquals(3L, logs.get("fatal"));
            // Two distinct IllegalStateException objects, the one logged with "retry failed" and
            // thrown, count once each, even though thrown passes through the controller, both
            // Spring steps and the root.
            assertEquals(2L, logs.get("java.lang.IllegalStateException"));
        } finally {
            processor.stop();
        }
    }

    @Test
    void synapseRequestAnsweredAfterItsHandlerReturnedReportsTheResponseStatus() throws Exception {
        InProcessAgent.start();
        SynapsePassThruRequestInterceptorDefinition synapse = new SynapsePassThruRequestInterceptorDefinition();
        NioConnection connection = new NioConnection();
        Tracker request = synapse.getTracker("org/apache/synapse/transport/passthru/SourceHandler", "requestReceived", null, new Object[]{connection});
        // The request tracker quits while connection.response is still null.
        request.quit(177, null);
        connection.response = connection;
        // The response is set before responseReady runs, so its status line can supply the 503.
        synapse.getTracker("org/apache/synapse/transport/passthru/SourceHandler", "responseReady", null, new Object[]{connection}).quit(177, null);

        // Reads the apdex metric by name from the default context. No processor thread runs in
        // this test.
        Metric metric = MetricStoreController.getMetricStore().getMetric("", "transaction/http/synapse-pay", MetricType.APDEX.getDisplayName(), MetricType.APDEX, false);
        SequenceHeader header = new SequenceHeader();
        header.setApplicationConfig(ContextInfoManager.getInstance().getDefaultContextInfo().getConfig());
        ((AbstractTracker) request).generateMetric(header, 0, metric.getMetricData());
        // The request tracker quit before any response existed, yet the status is still reported.
        assertEquals(Collections.singletonMap("503", 1L), dataOf(metric).get("httpcode"));
    }
}
