/*
 * Runs the packaged agent jar from the command line and checks what it prints and what it writes.
 * Each test copies the jar named by the agent.jar system property into its own directory under
 * WORK, then calls cli. cli starts a separate JVM with that directory as its working directory,
 * captures stdout and stderr together in a temporary file, waits at most 30 seconds, and returns
 * the text. builder strips APMINSIGHT* and *_LICENSE_KEY environment variables, so each child
 * process sees only the options and files its test supplies.
 */
package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.stubs.collector.StandInCollector;
import com.calvodex.apminsight.testapp.BackgroundJob;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs {@code java -jar apminsight-javaagent.jar} as the user does, each job with its own copy of the
 * packaged jar in a scratch directory (install and troubleshoot work in the jar's own directory):
 * -v and -h, install into a Tomcat directory, troubleshoot against the stand-in collector, and -start
 * attaching the agent to a running {@link BackgroundJob}.
 */
class CommandLineIT {

    private static final String JAR = "apminsight-javaagent.jar";
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * The timestamp gives every run fresh directories. Without it, Files.copy in agentDir would
     * throw FileAlreadyExistsException on a jar left by an earlier run.
     */
    private static final Path WORK = Paths.get("target", "commandline-it-" + System.currentTimeMillis()).toAbsolutePath();

    @Test
    void versionAndHelp() throws Exception {
        Path dir = agentDir("help");
        String version = cli(dir, "-v");
        // (?s) lets .* span lines. The version line must come last and end in \n, for example "APM
        // Insight Java Agent version: 5.2.1\n".
        assertTrue(version.matches("(?s).*APM Insight Java Agent version: \\d+(\\.\\d+)+\n"), version);
        // -h wins over -v.
        String help = cli(dir, "-v", "-h");
        assertTrue(help.contains("usage: java -jar apminsight-javaagent.jar [OPTIONS]") && help.contains(" install ")
                && help.contains(" troubleshoot ") && !help.contains("Agent version:"), help);
    }

    @Test
    void installAddsTheAgentToTomcatOnce() throws Exception {
        Path dir = agentDir("install");
        Path tomcat = Files.createDirectories(dir.resolve("tomcat").resolve("bin")).getParent();
        Files.createFile(tomcat.resolve("bin").resolve("catalina.sh"));
        // The first run finds no apminsight.conf, the second the one the first wrote.
        for (int run = 0; run < 2; run++) {
            String out = cli(dir, "install", "-k", "key_0123456789", "-p", tomcat.toString());
            assertTrue(out.contains("Found Apache Tomcat server") && out.contains("Agent installation completed successfully."), out);
        }
        String conf = read(dir.resolve("apminsight.conf"));
        // The whole file must be a single license.key line holding an ENC(...) value; only
        // trailing whitespace may follow.
        assertTrue(conf.matches("license\\.key=ENC\\(.+\\)\\s*"), "key not written encrypted: " + conf);
        String setenv = read(tomcat.resolve("bin").resolve("setenv.sh"));
        // split with limit -1 gives one more piece than there are matches. A result of 2 therefore
        // means exactly one -javaagent option, even after two installs.
        assertEquals(2, setenv.split("-javaagent:" + dir.resolve(JAR) + "\"", -1).length, "option not added once: " + setenv);

        Path other = Files.createDirectories(dir.resolve("other"));
        // This directory has no bin/catalina.sh, so the server is not recognised.
        String out = cli(dir, "install", "-p", other.toString());
        assertTrue(out.contains("Unable to identify the application server at " + other) && !out.contains("completed successfully"), out);
    }

    @Test
    void troubleshootChecksTheCollector() throws Exception {
        Path dir = agentDir("troubleshoot");
        // Port 0 is passed, and the port actually used is read back with getPort before it goes
        // into apm.host.
        StandInCollector collector = new StandInCollector(0, dir.resolve("collector").toFile());
        collector.start();
        int port = collector.getPort();
        Files.write(dir.resolve("apminsight.conf"), ("license.key=key_0123456789\napm.host=http://127.0.0.1:" + port + "\n")
                .getBytes(StandardCharsets.UTF_8));
        String reached;
        try {
            reached = cli(dir, "troubleshoot");
        } finally {
            // The collector is stopped before the second run, so the same apm.host then points at
            // a closed port.
            collector.stop();
        }
        assertTrue(reached.contains("Connecting to http://127.0.0.1:" + port + " ...\nHTTP Status Code: 200\nSTATUS: OK"), reached);
        // The same port, now closed.
        String closed = cli(dir, "troubleshoot");
        assertTrue(closed.contains("Error occurred while checking connectivity.") && closed.trim().endsWith("STATUS: FAILED"), closed);
    }

    @Test
    void startAttachesToRunningJvm() throws Exception {
        Path dir = agentDir("attach");
        Path home = Files.createDirectories(dir.resolve("home").resolve("logs")).getParent();
        Files.write(home.resolve("apminsight.conf"), "cloud.detection.enabled=false\n".getBytes(StandardCharsets.UTF_8));
        Path received = dir.resolve("collector");
        StandInCollector collector = new StandInCollector(0, received.toFile());
        collector.start();
        Process app = null;
        try {
            String classes = new File(BackgroundJob.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            // The job runs from the test classes directory with the arguments "loop" and "5". Its
            // home, agent home path and log directory are all under home, and its combined output
            // goes to out.log.
            app = builder(JAVA, "-Dapminsight.home=" + home, "-Dapminsight.agent.homepath=" + home,
                    "-Dapminsight.log.dir=" + home.resolve("logs"), "-cp", classes, BackgroundJob.class.getName(), "loop", "5")
                    .redirectOutput(home.resolve("out.log").toFile()).start();
            long deadline = System.currentTimeMillis() + 30_000;
            // The loop polls every 200 ms until "job returned" appears in out.log. It fails if the
            // process exits or 30 seconds pass.
            while (!read(home.resolve("out.log")).contains("job returned")) {
                assertTrue(app.isAlive() && System.currentTimeMillis() < deadline, "job did not start; see " + home);
                Thread.sleep(200);
            }
            // Process.pid is called reflectively, and the returned process id is what -start
            // takes.
            String pid = String.valueOf(Process.class.getMethod("pid").invoke(app));
            String out = cli(dir, "-start", pid, "-lk", "key_0123456789", "-an", "AttachIT", "-aph", "http://127.0.0.1:" + collector.getPort());
            assertTrue(out.contains("loaded to the java process " + pid), out);
            deadline = System.currentTimeMillis() + 60_000;
            // The loop polls the collector's -connect.txt files every 500 ms until one names the
            // AttachIT application. It fails if the job dies or 60 seconds pass.
            while (!connects(received).contains("AttachIT")) {
                assertTrue(app.isAlive() && System.currentTimeMillis() < deadline, "attached agent did not connect; see " + dir);
                Thread.sleep(500);
            }
        } finally {
            if (app != null) {
                // The job is destroyed and awaited before the collector stops, so it cannot keep
                // connecting to a stopped collector.
                app.destroy();
                app.waitFor();
            }
            collector.stop();
        }
    }

    /** A scratch directory holding a copy of the packaged agent jar. */
    private static Path agentDir(String name) throws IOException {
        Path dir = Files.createDirectories(WORK.resolve(name));
        Files.copy(Paths.get(System.getProperty("agent.jar")), dir.resolve(JAR));
        return dir;
    }

    /** Runs the agent jar's command line in dir and returns what it printed, with \n line ends. */
    private static String cli(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-jar", dir.resolve(JAR).toString()));
        command.addAll(Arrays.asList(args));
        Path log = Files.createTempFile(dir, "cli-", ".log");
        Process process = builder(command.toArray(new String[0])).directory(dir.toFile()).redirectOutput(log.toFile()).start();
        // On timeout the process is killed and the output printed so far is still returned, so the
        // caller's assertion reports it.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        return read(log).replace("\r\n", "\n");
    }

    private static ProcessBuilder builder(String... command) {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Removing keys from environment() removes those variables only from the child's
        // environment.
        builder.environment().keySet().removeIf(name -> name.startsWith("APMINSIGHT") || name.endsWith("_LICENSE_KEY"));
        return builder;
    }

    private static String connects(Path dir) throws IOException {
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.list(dir)) {
            // Stream.toArray returns Object[], hence the cast to Path when reading each file.
            for (Object file : files.filter(f -> f.getFileName().toString().endsWith("-connect.txt")).toArray()) {
                all.append(read((Path) file));
            }
        }
        return all.toString();
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
