package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentHandler;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.metrics.InProcessAgent;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceHeaderQueue;
import com.calvodex.apminsight.agent.tracing.TrackerService;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.IteratorTracker;
import com.calvodex.apminsight.agent.trackers.LoopTracker;
import com.calvodex.apminsight.testapp.LoopJob;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Loop tracking (transaction.trace.track.loop): {@link LoopJob} is woven by the class transformer as
 * the running agent weaves it, defined in a loader of its own and run in background transactions.
 */
class ClassTransformerLoopTest {

    private static Field handlerField;
    private static Object previousHandler;
    private static Field trackLoopsField;

    @BeforeAll
    static void startAgent() throws Exception {
        InProcessAgent.start();
        // A sequence processor another test stopped still waits in take(); a blank header lets it end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("sequence-processor".equals(thread.getName()) && thread.isAlive()) {
                SequenceHeaderQueue.add(new SequenceHeader());
                thread.join(1000);
            }
        }
        handlerField = JavaAgent.class.getDeclaredField("agentHandler");
        handlerField.setAccessible(true);
        previousHandler = handlerField.get(null);
        handlerField.set(null, new JavaAgentHandler(JavaAgent.getInstance().getAgentConfig(), new TrackerService()));
        trackLoopsField = JavaAgentConfig.class.getDeclaredField("trackLoops");
        trackLoopsField.setAccessible(true);
    }

    @AfterAll
    static void stopAgent() throws Exception {
        handlerField.set(null, previousHandler);
        trackLoopsField.set(JavaAgent.getInstance().getAgentConfig(), false);
    }

    /** LoopJob woven with the setting as given, in a loader of its own. */
    private static Object wovenJob(boolean trackLoops, long itemMillis) throws Exception {
        trackLoopsField.set(JavaAgent.getInstance().getAgentConfig(), trackLoops);
        final String name = LoopJob.class.getName();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = LoopJob.class.getResourceAsStream("LoopJob.class")) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        ClassLoader parent = LoopJob.class.getClassLoader();
        final byte[] woven = new ClassTransformer(JavaAgent.getInstance()).transform(parent, name.replace('.', '/'), null, null, bytes.toByteArray());
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                Class<?> loaded = findLoadedClass(className);
                return loaded != null ? loaded : defineClass(className, woven, 0, woven.length);
            }
        };
        return loader.loadClass(name).getConstructor(long.class).newInstance(itemMillis);
    }

    private static Object run(Object job, String method, int n) throws Exception {
        return job.getClass().getMethod(method, int.class).invoke(job, n);
    }

    private static AbstractTracker takeRoot(String sequenceName) throws Exception {
        FutureTask<SequenceHeader> task = new FutureTask<>(SequenceHeaderQueue::take);
        new Thread(task).start();
        SequenceHeader header = task.get(5, TimeUnit.SECONDS);
        assertEquals(sequenceName, header.getRootTracker().getSequenceName());
        return (AbstractTracker) header.getRootTracker();
    }

    @Test
    void callsInALoopMergeIntoOneIteratorNodeOfALoopTrackerOnlyWithTheSettingOn() throws Exception {
        assertEquals(1, run(wovenJob(true, 60), "sum", 2));
        AbstractTracker loop = takeRoot("loopJob").child;
        assertTrue(loop instanceof LoopTracker, String.valueOf(loop));
        assertNull(loop.sibling);
        assertTrue(loop.getTrackerSignature().matches("com\\.calvodex\\.apminsight\\.testapp\\.LoopJob\\.sum\\$loop:\\d+"), loop.getTrackerSignature());
        AbstractTracker calls = loop.child;
        assertTrue(calls instanceof IteratorTracker, String.valueOf(calls));
        assertEquals("com.calvodex.apminsight.testapp.LoopJob.item", calls.getTrackerSignature());
        assertNull(calls.sibling);
        assertTrue(calls.getDuration() >= 110, "both calls of 60 ms: " + calls.getDuration());

        assertEquals(1, run(wovenJob(false, 60), "sum", 2));
        AbstractTracker first = takeRoot("loopJob").child;
        assertEquals("com.calvodex.apminsight.testapp.LoopJob.item", first.getTrackerSignature());
        assertEquals("com.calvodex.apminsight.testapp.LoopJob.item", first.sibling.getTrackerSignature());
        assertNull(first.sibling.sibling);
    }

    @Test
    void everyWayOutOfALoopClosesItBeforeItsMethod() throws Exception {
        Object job = wovenJob(true, 0);
        assertEquals(new LoopJob(0).shapes(5), run(job, "shapes", 5));
        // The root was closed, so no loop stayed open, and each loop was closed where it was left:
        // the labelled loop (holding the inner one), the for-each, the while, the do-while and the
        // for are siblings.
        int loops = 0;
        for (AbstractTracker t = takeRoot("loopShapes").child; t != null; t = t.sibling) {
            assertTrue(t instanceof LoopTracker && t.getTrackerSignature().contains("LoopJob.shapes$loop:"), t.getTrackerSignature());
            loops++;
        }
        assertEquals(5, loops);

        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> run(job, "fail", 3));
        assertEquals("item 1", thrown.getCause().getMessage());
        AbstractTracker root = takeRoot("loopFails");
        assertTrue(root.isErroneous());
        assertTrue(root.child instanceof LoopTracker);
    }
}
