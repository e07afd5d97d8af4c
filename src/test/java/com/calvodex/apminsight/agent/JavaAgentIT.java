package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.stubs.collector.StandInCollector;
import com.calvodex.apminsight.testapp.BackgroundJob;
import com.calvodex.apminsight.testapp.PreloadingClassLoader;
import com.example.LeakJob;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the packaged agent with {@code -javaagent} in two child JVMs of {@link BackgroundJob} against the
 * stand-in collector: one with a licence key, which must connect, instrument the job and the JDK's
 * HttpURLConnection (loaded before the agent) and report them, and carry out what the connect reply asks
 * (settings, a thread dump, a thread profile, an upgrade applied at exit), send the JMX values that
 * jmx_extensions.conf names, apply a change to its apminsight.conf and follow the unmanage and manage codes of
 * later replies, and one with an empty key, which must say why it does not start while the job runs on. A third
 * child, {@link LeakJob} against a stand-in of its own, is asked for memory-leak profiling on connect. Each
 * child runs from a copy of the agent jar.
 */
class JavaAgentIT {

    private static final String JOB = "transaction/bckgrnd/BackgroundJob.runJob";
    private static final String FAILING_JOB = "transaction/bckgrnd/BackgroundJob.failJob";

    @Test
    void agentStartsInstrumentsAndReports() throws Exception {
        Path work = Paths.get("target", "javaagent-it-" + System.currentTimeMillis()).toAbsolutePath();
        Path received = work.resolve("collector");
        StandInCollector collector = new StandInCollector(0, received.toFile());
        StandInCollector leakCollector = new StandInCollector(0, work.resolve("leak-collector").toFile());
        collector.start();
        leakCollector.start();
        Process licensed = null;
        Process unlicensed = null;
        Process leaking = null;
        try {
            String host = "apm.host=http://127.0.0.1:" + collector.getPort() + "\ncloud.detection.enabled=false\n";
            Path home = agentHome(work.resolve("licensed"), "license.key=test_0123456789abcdef\napplication.name=AgentIT\ncapture.jmx.metrics=true\n" + host);
            Files.write(home.resolve("jmx_extensions.conf"), "java.lang:type=Memory Heap HeapMemoryUsage.used\n".getBytes(StandardCharsets.UTF_8));
            Path bare = agentHome(work.resolve("unlicensed"), "license.key=\napplication.name=AgentITNoKey\n" + host);
            // The connect reply pushes settings (agent_specific_info wins) and asks for a thread dump, a thread
            // profile and an upgrade, which the stand-in serves as a flat zip and the zip's SHA-256 in hex.
            String files = "http://127.0.0.1:" + collector.getPort() + "/files/";
            collector.queue("connect", "{\"custom_config_info\":{\"data.compression.enabled\":false,\"bgtransaction.trace.threshold\":9},"
                    + "\"agent_specific_info\":{\"bgtransaction.trace.threshold\":1},\"thread.profile.duration\":1,\"n_value\":5,"
                    + "\"generate.thread.dump\":\"true\",\"action.id\":\"77\",\"agent_update_available\":\"new\"}");
            collector.queue("downloadupdate", "{\"download_url\":\"" + files + "update.zip\",\"checksum_url\":\"" + files + "update.sha256\"}");
            writeUpdate(received);
            licensed = start(home, BackgroundJob.class, "loop", "1500", "400");
            unlicensed = start(bare, BackgroundJob.class, "once", "5");
            // LeakJob makes its collections once the recording the connect reply asks for has started.
            leakCollector.queue("connect", "{\"memleak.profiling.start\":true,\"memleak.profiling.duration\":10,\"memleak.sampling.interval\":10}");
            Path leakHome = agentHome(work.resolve("leak"), "license.key=test_0123456789abcdef\napplication.name=AgentITLeak\napm.host=http://127.0.0.1:"
                    + leakCollector.getPort() + "\ncloud.detection.enabled=false\n");
            leaking = start(leakHome, LeakJob.class);
            long leakDeadline = System.currentTimeMillis() + 60_000;
            while (!allText(leakHome.resolve("logs")).contains("[LeakObservation] Collection recording started")) {
                assertTrue(leaking.isAlive() && System.currentTimeMillis() < leakDeadline, "no leak recording; see " + leakHome);
                Thread.sleep(500);
            }
            leaking.getOutputStream().write('\n');
            leaking.getOutputStream().flush();
            leakDeadline = System.currentTimeMillis() + 420_000;

            // Empty licence key: the agent says why it does not start; the job runs on, uninstrumented.
            assertTrue(unlicensed.waitFor(60, TimeUnit.SECONDS), "job without licence did not end; see " + bare);
            String output = read(bare.resolve("out.log"));
            assertTrue(output.contains("license.key found empty"), "no reason printed; see " + bare);
            assertTrue(output.contains("SAME EXCEPTION") && output.contains("APP DONE"), "job did not run on; see " + bare);
            assertFalse(allText(bare).contains("[ClassTransformer] Instrumented"), "classes woven without a licence; see " + bare);

            // Licence key: connect with the application name, then the instance directory and apminsight.info.
            long deadline = System.currentTimeMillis() + 60_000;
            while (!received(received, "connect").contains("AgentIT") || !hasInstanceInfo(home)) {
                assertTrue(licensed.isAlive() && System.currentTimeMillis() < deadline, "agent did not connect; see " + work);
                Thread.sleep(500);
            }
            assertFalse(received(received, "connect").contains("AgentITNoKey"), "agent without licence connected");
            // The instance directory's apminsight.conf, once copied there, is changed before the first dispatch,
            // after which the agent reloads it.
            Path instance = home.resolve("logs").resolve("AgentIT_8080");
            while (!Files.exists(instance.resolve("apminsight.conf")) || !read(instance.resolve("apminsight.conf")).contains("cloud.detection.enabled")) {
                assertTrue(System.currentTimeMillis() < deadline, "apminsight.conf not copied to the instance directory; see " + home);
                Thread.sleep(200);
            }
            Files.write(instance.resolve("apminsight.conf"), "capture.externalcalls.hostdetails=false\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

            // The jobs' transactions with their external call and errors in /arh/data, the slow one in /arh/trace.
            deadline = System.currentTimeMillis() + 150_000;
            while (!(received(received, "data").contains(FAILING_JOB) && received(received, "trace").contains(JOB))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(2000);
            }
            // The next data reply unmanages the agent and asks for a thread dump, whose reply manages it again (the
            // replies to the first data and thread dump have been built by now).
            Thread.sleep(1000);
            collector.queue("data", "{\"response-code\":910,\"generate.thread.dump\":\"true\",\"action.id\":\"78\"}");
            collector.queue("thread_dump", "{\"response-code\":911}");
            String data = received(received, "data");
            String trace = received(received, "trace");
            // HttpURLConnection was loaded before the agent (PreloadingClassLoader), so the external call needs it
            // retransformed.
            assertTrue(data.contains(JOB) && data.contains("\"HTTP CALL\""), "no job transaction with its external call in /arh/data; see " + work);
            assertTrue(allText(home.resolve("logs")).contains("[ClassRetransformationEngine] Retransformed"), "nothing retransformed; see " + home);
            String failing = data.substring(data.indexOf(FAILING_JOB) + FAILING_JOB.length());
            failing = failing.substring(0, failing.contains("transaction/") ? failing.indexOf("transaction/") : failing.length());
            assertTrue(failing.matches("(?s).*\"time\":\\[-?\\d+,-?\\d+,-?\\d+,-?\\d+,[1-9]\\d*].*") && failing.contains("IllegalStateException"),
                    "thrown exception not counted as an error of the failing job in /arh/data; see " + work);
            // HttpURLConnection calls carry the tracing headers and report their status: the failing job's 404 is an error.
            assertTrue(read(home.resolve("out.log")).matches("(?s).*HEADERS \\w+ 00-[0-9a-f]{32}-[0-9a-f]{16}-01\n.*"), "no tracing headers received; see " + home);
            assertTrue(data.contains("\"httpcode\":{\"200\":") && failing.matches("(?s).*\"HTTP CALL\",[^}]*\"error\":[1-9][^}]*\"httpcode\":\\{\"404\":[1-9].*"),
                    "no status codes of the external calls in /arh/data; see " + work);
            // Settings from the connect reply: the 1.5 s job is traced at the pushed 1 s threshold (not 9 s, nor the
            // default 5 s), and the data went uncompressed.
            assertTrue(trace.contains(JOB + "\"") && trace.contains("/job"), "no trace of the slow job in /arh/trace; see " + work);
            assertTrue(data.contains("POST /arh/data") && !data.contains("Content-encoding: gzip"), "data compression not turned off; see " + work);
            output = read(home.resolve("out.log"));
            assertTrue(output.contains("SAME EXCEPTION") && !output.contains("OTHER EXCEPTION") && !output.contains("NOT THROWN"),
                    "exception did not reach the job unchanged; see " + home);

            // The thread dump comes back for its action; the profile of the job's thread after its two minutes.
            deadline = System.currentTimeMillis() + 120_000;
            while (received(received, "thread_profiler_v2").isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(2000);
            }
            String dump = received(received, "thread_dump");
            assertTrue(dump.contains("&action.id=77") && dump.contains("name=\"file\"") && dump.contains("\"main\" Id="), "no thread dump; see " + work);
            String profile = received(received, "thread_profiler_v2");
            assertTrue(profile.contains("name=\"pTree\"") && profile.contains("\"n_value\":5")
                    && profile.matches("(?s).*\"se\":\"" + BackgroundJob.class.getName() + ".(runJob|failJob)\".*"), "no profile of the job; see " + work);

            // The second dispatch: the JMX value as a custom metric, the reloaded setting (external calls without
            // host details), and the unmanage and manage codes of the replies acted on in turn.
            deadline = System.currentTimeMillis() + 30_000;
            while (!received(received, "thread_dump").contains("&action.id=78") || !allText(home.resolve("logs")).contains("Enabling the agent")
                    || !read(instance.resolve("apminsight.info")).contains("agent.state=MANAGED")) {
                assertTrue(System.currentTimeMillis() < deadline, "no second dispatch, or code 911 not followed; see " + work);
                Thread.sleep(500);
            }
            data = received(received, "data");
            assertTrue(data.matches("(?s).*\"JMX-Custom-Heap-HeapMemoryUsage\\.used\":\\[[1-9][0-9.E]*,[1-9]\\d*].*"), "no JMX value in /arh/data; see " + work);
            assertTrue(data.substring(data.lastIndexOf("POST /arh/data")).matches("(?s).*\"HTTP CALL\",\"isExt\":true,\"rt\":\\d+,\"ct\":\\d+,\"error\":\\d+(,\"httpcode\":\\{[^}]*})?}.*"),
                    "changed apminsight.conf not applied; see " + work);
            String log = allText(home.resolve("logs"));
            assertTrue(log.contains("Agent state is : UNMANAGED. Disabling monitoring")
                    && log.indexOf("Enabling the agent") > log.indexOf("Agent state is : UNMANAGED. Disabling monitoring"), "code 910 not followed; see " + work);

            // The upgrade: downloaded and checked at once, swapped in by the shutdown hook (SIGTERM runs it).
            String update = received(received, "downloadupdate");
            assertTrue(update.contains("DOWNLOAD_SUCCESS") && !update.contains("ERROR_OCCURRED"), "update not downloaded; see " + work);
            licensed.destroy();
            assertTrue(licensed.waitFor(60, TimeUnit.SECONDS), "job did not end; see " + home);
            Path backup;
            try (Stream<Path> dirs = Files.list(home)) {
                backup = dirs.filter(d -> d.getFileName().toString().startsWith("apminsight_javaagent_")).findFirst().orElse(home.resolve("none"));
            }
            assertEquals("update", comment(home.resolve("apminsight-javaagent.jar")), "new agent jar not in place; see " + home);
            assertNull(comment(backup.resolve("apminsight-javaagent.jar")), "old agent jar not backed up; see " + home);
            assertTrue(read(backup.resolve("apminsight.conf")).contains("application.name=AgentIT") && read(home.resolve("readme.txt")).equals("update")
                    && read(home.resolve("apminsight.conf")).matches("(?s)# update\n.*application.name=AgentIT.*") && !Files.exists(home.resolve("temp")),
                    "files not swapped; see " + home);

            // Memory-leak profiling: the growing list is reported as the growing map is (after five samples, the
            // analyzer's fourth run), the stable list is not, and no collection reaches the monitor half built.
            String leak = "Possible memory leak: java.util.%s created at " + LeakJob.class.getName() + ".%s";
            String leakLog;
            while (!((leakLog = allText(leakHome.resolve("logs"))).contains(String.format(leak, "ArrayList", "main")) && leakLog.contains(String.format(leak, "HashMap", "main")))
                    && System.currentTimeMillis() < leakDeadline) {
                Thread.sleep(5000);
            }
            assertTrue(leakLog.contains(String.format(leak, "ArrayList", "main")) && leakLog.contains(String.format(leak, "HashMap", "main")),
                    "growing list or map not reported; see " + leakHome);
            assertFalse(leakLog.contains(String.format(leak, "ArrayList", "stable")), "stable list reported; see " + leakHome);
            assertFalse(leakLog.contains("Exception in trackObject"), "collection handed over half built; see " + leakHome);
        } finally {
            for (Process process : new Process[]{licensed, unlicensed, leaking}) {
                if (process != null) {
                    process.destroy();
                    process.waitFor();
                }
            }
            collector.stop();
            leakCollector.stop();
        }
    }

    /** A scratch agent home with a copy of the agent jar, its apminsight.conf and an instrumentation.conf naming the job. */
    private static Path agentHome(Path home, String conf) throws IOException {
        Files.createDirectories(home.resolve("logs"));
        Files.copy(Paths.get(System.getProperty("agent.jar")), home.resolve("apminsight-javaagent.jar"));
        Files.write(home.resolve("apminsight.conf"), conf.getBytes(StandardCharsets.UTF_8));
        Files.write(home.resolve("instrumentation.conf"), (BackgroundJob.class.getName() + "=runJob,failJob\n").getBytes(StandardCharsets.UTF_8));
        return home;
    }

    private static Process start(Path home, Class<?> main, String... args) throws Exception {
        String classes = new File(BackgroundJob.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + home.resolve("apminsight-javaagent.jar"),
                "-Djava.system.class.loader=" + PreloadingClassLoader.class.getName(),
                "-Dapminsight.home=" + home, "-Dapminsight.agent.homepath=" + home, "-Dapminsight.log.dir=" + home.resolve("logs"),
                "-cp", classes, main.getName());
        builder.command().addAll(Arrays.asList(args));
        builder.environment().keySet().removeIf(name -> name.startsWith("APMINSIGHT") || name.endsWith("_LICENSE_KEY"));
        return builder.redirectErrorStream(true).redirectOutput(home.resolve("out.log").toFile()).start();
    }

    /**
     * update.zip and update.sha256 in the stand-in's directory: the agent jar rewritten with the comment
     * "update" (unsigned, like the running one), an apminsight.conf and a readme.txt.
     */
    private static void writeUpdate(Path dir) throws Exception {
        byte[] buffer = new byte[8192];
        try (ZipFile agent = new ZipFile(System.getProperty("agent.jar")); ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("update.zip")))) {
            zip.putNextEntry(new ZipEntry("apminsight-javaagent.jar"));
            ZipOutputStream jar = new ZipOutputStream(zip);
            for (ZipEntry entry : Collections.list(agent.entries())) {
                jar.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream in = agent.getInputStream(entry)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        jar.write(buffer, 0, n);
                    }
                }
            }
            jar.setComment("update");
            jar.finish();
            zip.putNextEntry(new ZipEntry("apminsight.conf"));
            zip.write("# update\nlicense.key=\napplication.name=\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("update".getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(dir.resolve("update.zip")))) {
            hex.append(String.format("%02x", b));
        }
        Files.write(dir.resolve("update.sha256"), hex.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String comment(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            return zip.getComment();
        }
    }

    private static boolean hasInstanceInfo(Path home) throws IOException {
        try (Stream<Path> files = Files.walk(home)) {
            return files.anyMatch(f -> f.getFileName().toString().equals("apminsight.info")
                    && f.getParent().getFileName().toString().startsWith("AgentIT_"));
        }
    }

    /** The bodies the stand-in stored for one operation, with JSON's escaped slashes undone. */
    private static String received(Path dir, String operation) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> matching = files.filter(f -> f.getFileName().toString().endsWith("-" + operation + ".txt")).sorted().collect(Collectors.toList());
            StringBuilder all = new StringBuilder();
            for (Path file : matching) {
                all.append(read(file).replace("\\/", "/")).append('\n');
            }
            return all.toString();
        }
    }

    private static String allText(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            StringBuilder all = new StringBuilder();
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                all.append(read(file));
            }
            return all.toString();
        }
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
