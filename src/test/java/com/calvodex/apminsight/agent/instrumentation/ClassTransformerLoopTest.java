/*
 * Weaves LoopJob and H2's JDBC classes with a ClassTransformer built on the shared JavaAgent,
 * defines the woven bytes in loaders of their own, runs them, and reads back the finished root
 * tracker to check the tree's shape. Setup swaps JavaAgent's static agentHandler for a fresh
 * JavaAgentHandler on a new TrackerService, and teardown restores it and sets trackLoops to false.
 * wovenJob writes the trackLoops setting into the shared config just before each weave. takeRoot
 * pulls the next SequenceHeader from SequenceHeaderQueue, so each run must leave exactly one
 * header, and it must be the next one in the queue.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentHandler;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.metrics.InProcessAgent;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceHeaderQueue;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.TrackerService;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.IteratorTracker;
import com.calvodex.apminsight.agent.trackers.LoopTracker;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.testapp.LoopJob;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Loop tracking (transaction.trace.track.loop): {@link LoopJob} is woven by the class transformer as
 * the running agent weaves it, defined in a loader of its own and run in background transactions.
 * H2's JDBC driver is woven the same way for a batch of a prepared statement.
 */
class ClassTransformerLoopTest {

    /**
     * The static agentHandler field of JavaAgent, reached by reflection. previousHandler keeps its
     * value from before this class ran, so stopAgent can put it back.
     */
    private static Field handlerField;
    private static Object previousHandler;
    /**
     * Private config field, written directly so that each weave can switch loop tracking without
     * reloading any configuration.
     */
    private static Field trackLoopsField;

    @BeforeAll
    static void startAgent() throws Exception {
        InProcessAgent.start();
        // A sequence processor another test stopped still waits in take(); a blank header lets it end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("sequence-processor".equals(thread.getName()) && thread.isAlive()) {
                SequenceHeaderQueue.add(new SequenceHeader());
                // The one-second limit keeps a thread that does not end from stalling setup.
                thread.join(1000);
            }
        }
        handlerField = JavaAgent.class.getDeclaredField("agentHandler");
        handlerField.setAccessible(true);
        previousHandler = handlerField.get(null);
        // From here on, trackers made by these tests go through a new TrackerService built on the
        // running agent's config.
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
        // Set before transforming: the first test weaves with true and then with false and expects
        // different trees. The config is shared, so the value stays in force for every later weave
        // until it is set again.
        trackLoopsField.set(JavaAgent.getInstance().getAgentConfig(), trackLoops);
        final String name = LoopJob.class.getName();
        ClassLoader parent = LoopJob.class.getClassLoader();
        // The class-being-redefined and protection-domain arguments are null, as on a first load.
        // The input bytes are the LoopJob.class resource that sits beside the compiled class.
        final byte[] woven = new ClassTransformer(JavaAgent.getInstance()).transform(parent, name.replace('.', '/'), null, null, read(LoopJob.class.getResourceAsStream("LoopJob.class")));
        // Only LoopJob's own name is defined from the woven bytes, and everything else goes to the
        // parent. Ordinary parent-first loading would return the unwoven class, which is why
        // loadClass is overridden.
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                Class<?> loaded = findLoadedClass(className);
                // Checking findLoadedClass first stops a second request from calling defineClass
                // again, which would throw LinkageError for a duplicate definition.
                return loaded != null ? loaded : defineClass(className, woven, 0, woven.length);
            }
        };
        // The long constructor argument is the time each item call takes, in milliseconds.
        return loader.loadClass(name).getConstructor(long.class).newInstance(itemMillis);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            // The loop ends at the first read that returns 0 or less; -1 marks the end of the
            // stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    private static Object run(Object job, String method, int n) throws Exception {
        // Reflection is needed because the woven class comes from another loader and cannot be
        // cast to LoopJob here. An exception the job throws comes back wrapped in
        // InvocationTargetException.
        return job.getClass().getMethod(method, int.class).invoke(job, n);
    }

    private static AbstractTracker takeRoot(String sequenceName) throws Exception {
        // take() runs on another thread, so a header that never comes fails the test after 5
        // seconds instead of blocking it.
        FutureTask<SequenceHeader> task = new FutureTask<>(SequenceHeaderQueue::take);
        new Thread(task).start();
        SequenceHeader header = task.get(5, TimeUnit.SECONDS);
        // A stray header left over from an earlier run fails here by its sequence name.
        assertEquals(sequenceName, header.getRootTracker().getSequenceName());
        return (AbstractTracker) header.getRootTracker();
    }

    @Test
    void callsInALoopMergeIntoOneIteratorNodeOfALoopTrackerOnlyWithTheSettingOn() throws Exception {
        // For example, sum(2) with 60 ms items makes two item calls. They merge into one
        // IteratorTracker whose duration is at least 110 ms, which allows some timer slack below
        // 120.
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

        // With the setting off, the same two calls stay as separate MethodTracker siblings
        // directly under the root.
        assertEquals(1, run(wovenJob(false, 60), "sum", 2));
        AbstractTracker first = takeRoot("loopJob").child;
        assertEquals("com.calvodex.apminsight.testapp.LoopJob.item", first.getTrackerSignature());
        assertEquals("com.calvodex.apminsight.testapp.LoopJob.item", first.sibling.getTrackerSignature());
        assertNull(first.sibling.sibling);
    }

    @Test
    void everyWayOutOfALoopClosesItBeforeItsMethod() throws Exception {
        Object job = wovenJob(true, 0);
        // The expected value comes from an unwoven LoopJob, so weaving must leave the result
        // unchanged.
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

        // fail(3) throws at item 1. The root must be marked erroneous, and the loop it was inside
        // must still be its first child.
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> run(job, "fail", 3));
        assertEquals("item 1", thrown.getCause().getMessage());
        AbstractTracker root = takeRoot("loopFails");
        assertTrue(root.isErroneous());
        assertTrue(root.child instanceof LoopTracker);
    }

    /**
     * Both JDBC statement definitions match a prepared statement's batch methods, and every matching
     * definition is woven: each addBatch() is still recorded once (H2's is logged as not extractable,
     * once per call), and the batch is one SQL call of its two queries.
     */
    @Test
    void eachAddBatchOfAPreparedStatementIsRecordedOnce() throws Exception {
        // H2 defined in a loader of its own, each class as the running agent weaves it.
        final ClassTransformer transformer = new ClassTransformer(JavaAgent.getInstance());
        ClassLoader h2 = new ClassLoader(ClassTransformerLoopTest.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                // Only org.h2 classes are read, woven and defined in this loader; every other
                // class comes from the parent.
                if (!className.startsWith("org.h2.")) {
                    return super.loadClass(className, resolve);
                }
                Class<?> loaded = findLoadedClass(className);
                // The resource is looked up only for a class not yet loaded. When none is found,
                // the already-loaded class or the parent's class is used.
                InputStream in = loaded == null ? getResourceAsStream(className.replace('.', '/') + ".class") : null;
                if (in == null) {
                    return loaded != null ? loaded : super.loadClass(className, resolve);
                }
                try {
                    byte[] bytes = read(in);
                    byte[] woven = transformer.transform(this, className.replace('.', '/'), null, null, bytes);
                    // transform returning null means the class was left unchanged, so the original
                    // bytes are defined.
                    return woven != null ? defineClass(className, woven, 0, woven.length) : defineClass(className, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(className, e);
                }
            }
        };
        Connection connection = ((Driver) h2.loadClass("org.h2.Driver").getConstructor().newInstance()).connect("jdbc:h2:mem:batch", new Properties());
        connection.createStatement().execute("CREATE TABLE items (id INT, name VARCHAR(20))");
        String warning = "Could not extract the batch query for class: org/h2/jdbc/JdbcPreparedStatement";
        // Counting before the batch makes the later check a difference of exactly 2, one per
        // addBatch call, whatever earlier tests have logged.
        int warnings = countInAgentLogs(warning);

        SequenceSpace space = SequenceSpace.SEQUENCE_BOOK.get();
        // A root tracker for a made-up method, started by hand in this thread's sequence space, so
        // the JDBC calls below attach under it.
        Tracker root = space.transformTracker(new MethodTracker(new BasicPointcutProperties("com/shop/BatchJob", "run"), null, null));
        PreparedStatement insert = connection.prepareStatement("INSERT INTO items (id, name) VALUES (?, ?)");
        for (int id = 1; id <= 2; id++) {
            insert.setInt(1, id);
            insert.setString(2, "item" + id);
            insert.addBatch();
        }
        assertEquals(2, insert.executeBatch().length);
        // Quitting the root and then cleaning the space closes the sequence and queues its header
        // for takeRoot.
        root.quit(0, null);
        space.cleanAndUpdate(root);
        connection.close();

        AbstractTracker batch = takeRoot("BatchJob.run").child;
        assertEquals(warnings + 2, countInAgentLogs(warning));
        // The two addBatch calls and executeBatch end up as this single node.
        assertEquals("JDBC - BatchQuery: 2 Queries", batch.getTrackerSignature());
        assertNull(batch.sibling);
    }

    private static int countInAgentLogs(String text) throws IOException {
        int count = 0;
        try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("apminsight.home")))) {
            // The cast to Iterable lets a for-each loop consume the stream. Every .log file under
            // apminsight.home is searched.
            for (Path file : (Iterable<Path>) files.filter(file -> file.toString().endsWith(".log"))::iterator) {
                String log = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                // Searching again from at + 1 also counts matches that overlap.
                for (int at = log.indexOf(text); at >= 0; at = log.indexOf(text, at + 1)) {
                    count++;
                }
            }
        }
        return count;
    }
}
