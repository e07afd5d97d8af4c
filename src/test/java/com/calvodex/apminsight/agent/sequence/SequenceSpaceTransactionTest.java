/*
 * Drives the SequenceSpace obtained from SEQUENCE_BOOK the way the engine does. transformTracker
 * attaches a tracker; quit followed by cleanAndUpdate closes it. A finished root queues a
 * SequenceHeader, which take reads on another thread. The tests cover child and sibling links,
 * name filtering, sampling bypass, unmanaged contexts, key transactions, Play and servlet naming,
 * roots refused without an application name, and async callers and callees. Several tests change
 * shared state (sequence config, agent state, key transactions, agent fields set by reflection,
 * the conf file) and restore it in finally, because all tests share one JVM and one sequence book.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.config.AbstractSequenceConfig;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.config.KeyTransactionUtil;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.ClassRetransformationEngine;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.async.CompletableFutureInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.async.JavaAsyncSupplyRunInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.play2.ControllerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.ServletInterceptorDefinition;
import com.calvodex.apminsight.agent.metrics.InProcessAgent;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.process.AsyncSequenceProcessor;
import com.calvodex.apminsight.agent.service.JavaAgentService;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.tracing.TrackerService;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import play.mvc.Http;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Transactions on one thread, driven through SequenceSpace as the engine drives it: a tracker is
 * attached with transformTracker, then quit and cleaned with cleanAndUpdate, in reverse order.
 */
class SequenceSpaceTransactionTest {

    @BeforeAll
    static void startAgent() throws Exception {
        InProcessAgent.start();
        // A sequence processor another test stopped still waits in take(); a blank header lets it end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("sequence-processor".equals(thread.getName()) && thread.isAlive()) {
                SequenceHeaderQueue.add(new SequenceHeader());
                // Waits at most one second per thread, so a processor that does not end cannot
                // stall the class.
                thread.join(1000);
            }
        }
    }

    /**
     * Returns what transformTracker returns, which can be null: the application-name test expects
     * null for a refused root.
     */
    private static Tracker open(Tracker tracker) {
        return SequenceSpace.SEQUENCE_BOOK.get().transformTracker(tracker);
    }

    /**
     * Quits the tracker before cleanAndUpdate, as the engine does. For a root, the header is
     * queued after this step.
     */
    private static void close(Tracker tracker) {
        tracker.quit(0, null);
        SequenceSpace.SEQUENCE_BOOK.get().cleanAndUpdate(tracker);
    }

    /**
     * The tests' root tracker, a MethodTracker for the class's run method. From
     * "com/shop/NightlyJob" it is named "NightlyJob.run".
     */
    private static MethodTracker job(String className) {
        return new MethodTracker(new BasicPointcutProperties(className, "run"), null, null);
    }

    private static DefaultTracker call(String methodName) {
        return new DefaultTracker(new BasicPointcutProperties("com/shop/Repository", methodName), null, null);
    }

    /**
     * Takes from the blocking header queue on a new thread, so a missing header fails the test
     * after 5 seconds instead of hanging it.
     */
    private static SequenceHeader take() throws Exception {
        FutureTask<SequenceHeader> task = new FutureTask<>(SequenceHeaderQueue::take);
        new Thread(task).start();
        return task.get(5, TimeUnit.SECONDS);
    }

    /** Longer than the background drop threshold (50 ms), so the child is kept. */
    private static void work() throws InterruptedException {
        Thread.sleep(60);
    }

    @Test
    void rootWithTwoChildrenClosesIntoOneHeader() throws Exception {
        Tracker root = open(job("com/shop/NightlyJob"));
        Tracker first = open(call("load"));
        work();
        close(first);
        Tracker second = open(call("save"));
        work();
        close(second);
        close(root);

        SequenceHeader header = take();
        assertSame(root, header.getRootTracker());
        assertEquals("NightlyJob.run", header.getRootTracker().getSequenceName());
        // The root's child is the first call. The second call, opened after the first closed,
        // becomes that call's sibling rather than its child.
        assertSame(first, ((MethodTracker) root).child);
        assertSame(second, ((DefaultTracker) first).sibling);
        assertNull(((DefaultTracker) second).sibling);
        // Counts the root and its two children.
        assertEquals(3, header.getTotalTrackersCount());
        // Once the root closes, no transaction stays active on this thread for the next test.
        assertFalse(SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction());
    }

    @Test
    void nameMatchingDropPatternYieldsNoHeader() throws Exception {
        SequenceFilterByName.initialize(".*DropMe.*");
        SequenceSpace space = SequenceSpace.SEQUENCE_BOOK.get();
        Tracker dropped = open(job("com/shop/DropMeJob"));
        // The engine attaches nothing more to a discarded sequence.
        assertEquals(1, space.listenBlockFlag);
        close(dropped);

        // "KeepJob.run" does not match the pattern, so this root and its child, kept by work(),
        // produce a header.
        Tracker kept = open(job("com/shop/KeepJob"));
        Tracker child = open(call("load"));
        work();
        close(child);
        close(kept);
        // Headers are queued in order, so the kept one coming first shows none was queued before it.
        assertSame(kept, take().getRootTracker());
    }

    @Test
    void sequenceMarkedToBypassSamplingBeforeItsRootIsNeverSampledOut() {
        AbstractSequenceConfig config = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getBackgroundSeqConfig();
        // A factor of 2 lets sampling drop one of the two runs below, which the bypass must
        // prevent.
        config.reInitialize(Collections.<String, Object>singletonMap(JavaAgentConstants.BG_SEQUENCE_SAMPLING_FACTOR, "2"));
        try {
            String nameSpace = ((RootTracker) job("com/shop/SyntheticJob")).getSequenceNameSpace();
            // Creates the background metric for the job's namespace in the current store before
            // either sequence runs.
            MetricStoreController.getMetricStore().getMetric("", nameSpace, MetricType.BACKGROUND.getDisplayName(), MetricType.BACKGROUND, false);
            for (int i = 0; i < 2; i++) {
                SequenceSpace space = SequenceSpace.SEQUENCE_BOOK.get();
                // As WebSeqRootTracker does for a synthetic-monitor request, before its root is attached.
                space.setBypassSampling(true);
                Tracker root = open(job("com/shop/SyntheticJob"));
                // Read while the root is still open. A value of 1 marks a sequence the engine is
                // not listening to, as in the drop-pattern test.
                byte flag = space.listenBlockFlag;
                close(root);
                assertNotEquals(1, flag, "sequence " + i + " sampled out");
            }
        } finally {
            // Restores a factor of 1 whether or not the assertions pass.
            config.reInitialize(Collections.<String, Object>singletonMap(JavaAgentConstants.BG_SEQUENCE_SAMPLING_FACTOR, "1"));
        }
    }

    @Test
    void sequenceOfAnUnmanagedContextIsNeverListenedTo() {
        ContextInfo context = ContextInfoManager.getInstance().getDefaultContextInfo();
        AbstractSequenceConfig config = context.getConfig().getBackgroundSeqConfig();
        config.reInitialize(Collections.<String, Object>singletonMap(JavaAgentConstants.BG_SEQUENCE_SAMPLING_FACTOR, "2"));
        // The default context is set to UNMANAGED; with the same sampling factor, both runs below
        // must read a flag of 1.
        context.setAgentState(AgentState.UNMANAGED);
        try {
            String nameSpace = ((RootTracker) job("com/shop/IdleJob")).getSequenceNameSpace();
            MetricStoreController.getMetricStore().getMetric("", nameSpace, MetricType.BACKGROUND.getDisplayName(), MetricType.BACKGROUND, false);
            for (int i = 0; i < 2; i++) {
                SequenceSpace space = SequenceSpace.SEQUENCE_BOOK.get();
                Tracker root = open(job("com/shop/IdleJob"));
                byte flag = space.listenBlockFlag;
                close(root);
                assertEquals(1, flag, "sequence " + i + " of the unmanaged context listened to");
            }
        } finally {
            // Restores the managed state before resetting the factor, so later tests run in a
            // managed context.
            context.setAgentState(AgentState.MANAGED);
            config.reInitialize(Collections.<String, Object>singletonMap(JavaAgentConstants.BG_SEQUENCE_SAMPLING_FACTOR, "1"));
        }
    }

    @Test
    void keyTransactionNamesMatchAsTextWithStarForAnyText() throws Exception {
        Map<String, Object> keyTransactions = new HashMap<>();
        keyTransactions.put("config_info", new HashMap<String, Object>());
        // A route name, as web transactions are named, and a wild card.
        keyTransactions.put("transactions", Arrays.asList("GET - /order/{id}", "Report*"));
        KeyTransactionUtil.initialize(Collections.<Map>singletonList(keyTransactions));
        ApplicationConfig contextConfig = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig();
        try {
            Tracker report = open(job("com/shop/ReportJob"));
            // "ReportJob.run" matches "Report*", so the space uses a config separate from the
            // context's own.
            assertNotSame(contextConfig, SequenceSpace.SEQUENCE_BOOK.get().getConfig());
            close(report);
            Tracker other = open(job("com/shop/OtherJob"));
            // "OtherJob.run" matches neither entry, so the space keeps the context's config.
            assertSame(contextConfig, SequenceSpace.SEQUENCE_BOOK.get().getConfig());
            close(other);
        } finally {
            // An empty list clears the key transactions for the tests that follow.
            KeyTransactionUtil.initialize(Collections.<Map>emptyList());
        }
    }

    @Test
    void playActionOnTheRootPathWithAQueryIsNamedByThePath() {
        RootTracker root = (RootTracker) new ControllerInterceptorDefinition().getTracker("controllers/HomeController", "index", null,
                new Object[]{new Http.RequestBuilder().uri("/?id=3").build()});
        // The query string is dropped from the name, leaving the root path "/".
        assertEquals("/", root.getSequenceName());
    }

    @Test
    void rootWithoutApplicationNameLeavesNoSpaceBehind() throws Exception {
        String appName = JavaAgent.getInstance().getAgentConfig().getApplicationName();
        // With an empty application name, open returns null and no transaction is left active.
        JavaAgent.getInstance().getAgentConfig().setApplicationName("");
        try {
            assertNull(open(job("com/shop/EarlyJob")));
            assertFalse(SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction());
        } finally {
            JavaAgent.getInstance().getAgentConfig().setApplicationName(appName);
        }
        // Once the name is restored, a normal sequence runs on the same thread and queues its
        // header.
        Tracker root = open(job("com/shop/LaterJob"));
        assertSame(root, SequenceSpace.SEQUENCE_BOOK.get().getRootTracker());
        Tracker child = open(call("load"));
        work();
        close(child);
        close(root);
        assertSame(root, take().getRootTracker());
    }

    @Test
    void callerAsyncTrackerHoldsHeaderUntilCompletedOnAnotherThread() throws Exception {
        // An interval of 20 makes the async queue check run often during the 300 ms wait below.
        AsyncTracerService.getInstance().init(Collections.<String, Object>singletonMap(JavaAgentConstants.ASYNC_QUEUE_CHECK_INTERVAL, "20"));
        JavaAgent agent = JavaAgent.getInstance();
        Field serviceField = JavaAgent.class.getDeclaredField("agentService");
        serviceField.setAccessible(true);
        Object previousService = serviceField.get(agent);
        // A service whose asyncSeqProcessor field is set by reflection to a processor started here
        // on a daemon thread. It replaces the agent's service until finally puts the previous one
        // back.
        JavaAgentService service = new JavaAgentService(agent.getAgentConfig());
        Field processorField = JavaAgentService.class.getDeclaredField("asyncSeqProcessor");
        processorField.setAccessible(true);
        AsyncSequenceProcessor processor = new AsyncSequenceProcessor();
        processorField.set(service, processor);
        serviceField.set(agent, service);
        Thread processorThread = new Thread(processor, "async-sequence-processor");
        processorThread.setDaemon(true);
        processorThread.start();
        try {
            CompletableFuture<String> future = new CompletableFuture<>();
            Tracker root = open(job("com/shop/OrderJob"));
            CallerAsyncRootTracker caller = (CallerAsyncRootTracker) open(new CallerAsyncRootTracker(new BasicPointcutProperties("com/shop/Client", "sendAsync"), null, null));
            // The future is registered as the caller's callback object; evictTracker below looks
            // the caller up by future.hashCode().
            caller.setCallbackObj(future);
            close(caller);
            close(root);

            FutureTask<SequenceHeader> taken = new FutureTask<>(SequenceHeaderQueue::take);
            new Thread(taken).start();
            Thread.sleep(300);
            // After 300 ms without completion, the header must still be held back.
            assertFalse(taken.isDone(), "header released before the async call completed");

            // Completing on another thread evicts the caller and marks it completed with "done",
            // which releases the held header.
            Thread completer = new Thread(() -> AsyncTracerService.getInstance().<CallerAsyncRootTracker>evictTracker(future.hashCode()).markCompleted("done"));
            completer.start();
            completer.join();
            SequenceHeader header = taken.get(5, TimeUnit.SECONDS);
            assertSame(root, header.getRootTracker());
            // The caller's duration covers the 300 ms wait, so the async time is counted in the
            // transaction.
            assertTrue(caller.getDuration() >= 300, "async time not included: " + caller.getDuration());
            // Naming the waiting caller must not make it owe a transaction sample of its own.
            assertFalse(caller.isMetricHolded());
        } finally {
            processor.stop();
            serviceField.set(agent, previousService);
            AsyncTracerService.getInstance().init(Collections.<String, Object>singletonMap(JavaAgentConstants.ASYNC_QUEUE_CHECK_INTERVAL, String.valueOf(JavaAgentConstants.ASYNC_QUEUE_CHECK_INTERVAL_DV)));
        }
    }

    @Test
    void supplyAsyncTaskStartedBeforeSupplyAsyncReturnsJoinsTheCaller() throws Exception {
        Field engine = JavaAgent.class.getDeclaredField("classRetransformEngine");
        engine.setAccessible(true);
        // Sets a ClassRetransformationEngine only when the agent has none, leaving an existing one
        // in place.
        if (engine.get(JavaAgent.getInstance()) == null) {
            engine.set(JavaAgent.getInstance(), new ClassRetransformationEngine(null));
        }
        TrackerService service = new TrackerService();
        String futureProbe = CompletableFutureInterceptorDefinition.class.getName();
        String taskProbe = JavaAsyncSupplyRunInterceptorDefinition.class.getName();
        String futureClass = "java/util/concurrent/CompletableFuture";
        Supplier<String> supplier = () -> "done";
        Runnable[] task = new Runnable[1];
        // The executor stores the command in task[0] instead of running it, so the test decides
        // when, and on which thread, the AsyncSupply runs.
        Executor executor = command -> task[0] = command;
        // The real task (an AsyncSupply) and its future, which the executor keeps instead of running.
        CompletableFuture<String> future = CompletableFuture.supplyAsync(supplier, executor);
        ExecutorService requestThread = Executors.newSingleThreadExecutor();
        ExecutorService poolThread = Executors.newSingleThreadExecutor();
        try {
            // The request's thread has entered supplyAsync and built the task, but not returned yet.
            Tracker[] request = requestThread.submit(() -> new Tracker[]{open(job("com/shop/OrderJob")),
                    service.startTracker(futureProbe, futureClass, "supplyAsync", null, new Object[]{supplier, executor}, null),
                    service.startTracker(taskProbe, futureClass + "$AsyncSupply", "<init>", task[0], new Object[]{future, supplier}, null)}).get();
            // The pool thread starts the task and completes the future first.
            Tracker run = poolThread.submit(() -> {
                Tracker t = service.startTracker(taskProbe, futureClass + "$AsyncSupply", "run", task[0], new Object[0], null);
                service.startTracker(futureProbe, futureClass, "completeValue", future, new Object[]{"done"}, null);
                // Stops the run tracker only if one was started. A null is still returned, and the
                // type assertion below then fails.
                if (t != null) {
                    service.stopTracker(t, 177, null);
                }
                return t;
            }).get();
            assertInstanceOf(CalleeAsyncRootTracker.class, run, "the task did not join the request");
            // The task becomes a callee of the caller tracker request[1] and shares its root's
            // trace ID.
            assertSame(request[1], ((CalleeAsyncRootTracker) run).getParentTracker());
            assertEquals(((RootTracker) request[0]).getTraceID(), ((RootTracker) run).getTraceID());

            // The caller is stopped on the request thread with the future as the returned value.
            requestThread.submit(() -> service.stopTracker(request[1], 176, future)).get();
            // Completed before supplyAsync returned: the caller waits for nothing more.
            assertTrue(((CallerAsyncRootTracker) request[1]).isTxnCompleted());
            // Because the future was already complete, the caller is not left registered under the
            // future's hash code.
            assertNull(AsyncTracerService.getInstance().getTracker(future.hashCode()));
        } finally {
            // Shuts down both single-thread executors even when an assertion fails.
            requestThread.shutdown();
            poolThread.shutdown();
        }
    }

    /** A servlet request to the web application deployed at /billing. */
    public static class BillingRequest {
        public String getContextPath() {
            return "/billing";
        }

        public StringBuffer getRequestURL() {
            return new StringBuffer("http://127.0.0.1:8080/billing/order/1234");
        }

        public String getMethod() {
            return "GET";
        }
    }

    /** Writes apminsight.conf with the lines added and reloads it, as the agent does after each dispatch. */
    private static void reloadConf(List<String> conf, String... added) throws Exception {
        // The lastModified time is moved 1000 ms past its previous value, so refreshNow sees a
        // change even if writing the file keeps the same timestamp.
        File file = new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), "apminsight.conf");
        long modified = file.lastModified();
        List<String> lines = new ArrayList<>(conf);
        lines.addAll(Arrays.asList(added));
        Files.write(file.toPath(), lines);
        file.setLastModified(modified + 1000);
        JavaAgent.getInstance().getAgentConfig().refreshNow();
    }

    @Test
    void contextCreatedByARequestStartsFromTheUsersSettingsAndChangesNoOther() throws Exception {
        JavaAgentConfig agentConfig = JavaAgent.getInstance().getAgentConfig();
        // Context monitoring is switched on by reflection, so the request to /billing creates a
        // context of its own.
        Field monitoring = JavaAgentConfig.class.getDeclaredField("isContextMonitoringEnabled");
        monitoring.setAccessible(true);
        List<String> conf = Files.readAllLines(new File(agentConfig.getInstanceDir(), "apminsight.conf").toPath());
        // Route normalization is off and method naming is on, giving the method plus the full
        // path: "GET - /billing/order/1234".
        reloadConf(conf, "webtransaction.routeduri.normalize=false", "webtransaction.naming.use.methodname=true");
        monitoring.set(agentConfig, true);
        try {
            // The first request to /billing creates its context.
            Tracker root = open(new ServletInterceptorDefinition().getTracker("jakarta/servlet/http/HttpServlet", "service", null, new Object[]{new BillingRequest(), null}));
            String name = ((RootTracker) root).getSequenceName();
            close(root);
            assertSame(root, take().getRootTracker());
            assertEquals("GET - /billing/order/1234", name);
        } finally {
            monitoring.set(agentConfig, false);
            // Switches monitoring off and rewrites the conf with normalization on and method
            // naming off.
            reloadConf(conf, "webtransaction.routeduri.normalize=true", "webtransaction.naming.use.methodname=false");
        }
    }
}
