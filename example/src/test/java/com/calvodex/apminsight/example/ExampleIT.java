/*
 * Runs two example JVMs with the agent, each reporting to its own StandInCollector, which writes
 * every received body to a file, and checks those files. The first example uses the example conf
 * as it is; the second gets the data exporter settings appended and must send only to the
 * exporter's status and data ports. The test writes both confs, starts both processes, waits until
 * both are connected and serving, sends its requests, then polls the collector files until all
 * expected strings appear or a deadline passes, and asserts. The finally block stops the processes
 * before their collectors.
 */
package com.calvodex.apminsight.example;

import com.calvodex.apminsight.stubs.collector.StandInCollector;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in collector and the example with the agent as the README does, sends one request per path
 * and reads what the agent reported from the stand-in's files. A second example runs in data exporter mode
 * against a stand-in of its own, whose extra ports are the exporter's.
 */
class ExampleIT {

    @Test
    void agentReportsTheExampleRequests() throws Exception {
        // A timestamped directory under target keeps each run's files apart and left in place;
        // every failure message points to it.
        Path work = Paths.get("target", "example-it-" + System.currentTimeMillis()).toAbsolutePath();
        Path home = Files.createDirectories(work.resolve("agent-home"));
        Path exporterWork = work.resolve("exporter");
        Path exporterHome = Files.createDirectories(exporterWork.resolve("agent-home"));
        // Chosen before the exporter's collector is built, because the same ports go both to that
        // collector and into the second conf.
        int statusPort = freePort();
        int dataPort = freePort();
        // Port 0 lets the collector pick a free port, read back through getPort for the conf.
        StandInCollector collector = new StandInCollector(0, work.resolve("collector").toFile());
        StandInCollector exporter = new StandInCollector(0, exporterWork.resolve("collector").toFile(), statusPort, dataPort);
        collector.start();
        exporter.start();
        Process app = null;
        Process exported = null;
        try {
            String conf = new String(Files.readAllBytes(Paths.get(System.getProperty("example.conf"))), StandardCharsets.UTF_8);
            // Points the copied conf at this run's collector port.
            Files.write(home.resolve("apminsight.conf"), conf.replace("http://127.0.0.1:8089", "http://127.0.0.1:" + collector.getPort()).getBytes(StandardCharsets.UTF_8));
            // Data exporter mode on the two chosen ports, with capture.all.traces on.
            Files.write(exporterHome.resolve("apminsight.conf"), (conf.replace("http://127.0.0.1:8089", "http://127.0.0.1:" + exporter.getPort())
                    + "\ndata.exporter.enabled=true\ndata.exporter.host=127.0.0.1\ndata.exporter.status.port=" + statusPort
                    + "\ndata.exporter.data.port=" + dataPort + "\ncapture.all.traces=true\n").getBytes(StandardCharsets.UTF_8));
            int port = freePort();
            int exportedPort = freePort();
            app = start(home, port, work.resolve("example.log"));
            exported = start(exporterHome, exportedPort, exporterWork.resolve("example.log"));

            long deadline = System.currentTimeMillis() + 60_000;
            // Waits for a "connect" body at the first collector, a 200 from each /hello and a body
            // on the exporter's status port; get returns -1 while a server is not yet listening,
            // which keeps the loop going.
            while (received(work, "connect").isEmpty() || get(port, "/hello") != 200
                    || received(exporterWork, "port" + statusPort).isEmpty() || get(exportedPort, "/hello") != 200) {
                // Fails early when either process has died or 60 seconds have passed.
                assertTrue(app.isAlive() && exported.isAlive() && System.currentTimeMillis() < deadline, "examples with agent not up and connected; see " + work);
                Thread.sleep(500);
            }
            Thread.sleep(3000);
            assertEquals(200, get(port, "/db?id=2"));
            assertEquals(200, get(port, "/call"));
            assertEquals(200, get(port, "/log"));
            assertEquals(500, get(port, "/fail"));
            assertEquals(200, get(port, "/custom?ms=2100"));
            // The exported example gets only the three requests whose transactions the exporter
            // checks below.
            for (String path : new String[]{"/db?id=2", "/call", "/custom?ms=10"}) {
                assertEquals(200, get(exportedPort, path));
            }

            String[] inData = {"/db", "/call", "/hello", "/log", "/fail", "/custom", "apdex", "JDBC", "HTTP CALL",
                    "IllegalStateException", "IOException", ExampleServlet.METRIC_NAME};
            String[] inTrace = {ExampleServlet.TRACKER_NAME, "IllegalStateException"};
            // Polls every 2 seconds for up to 150 seconds; after the loop, the asserts below name
            // the first string still missing.
            deadline = System.currentTimeMillis() + 150_000;
            while (!(containsAll(received(work, "data"), inData) && containsAll(received(work, "trace"), inTrace))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(2000);
            }
            String data = received(work, "data");
            String trace = received(work, "trace");
            for (String expected : inData) {
                assertTrue(data.contains(expected), "no " + expected + " in /arh/data; see " + work);
            }
            // The 500 must follow "httpcode" within 40 characters holding no ] or }, that is,
            // inside the same JSON object or array; "httpcode":{"500":1} matches.
            assertTrue(data.matches("(?s).*\"httpcode\"[^\\]}]{0,40}500.*"), "no HTTP 500 in /arh/data; see " + work);
            // Needs a count starting with a digit 1 to 9: "fatal": 1 matches, "fatal":0 does not.
            assertTrue(data.matches("(?s).*\"fatal\"\\s*:\\s*[1-9].*"), "logged failure not counted in /arh/data; see " + work);
            for (String expected : inTrace) {
                assertTrue(trace.contains(expected), "no " + expected + " in /arh/trace; see " + work);
            }

            // Data exporter mode: the transactions with their calls on the data port, nothing to apm.host.
            String[] exportedData = {"\"t_name\":\"/db\"", "\"t_name\":\"/call\"", "\"t_name\":\"/custom\"", "JDBC - SELECT - item", "/hello", ExampleServlet.TRACKER_NAME};
            deadline = System.currentTimeMillis() + 60_000;
            while (!containsAll(received(exporterWork, "port" + dataPort), exportedData) && System.currentTimeMillis() < deadline) {
                Thread.sleep(2000);
            }
            String exportedText = received(exporterWork, "port" + dataPort);
            for (String expected : exportedData) {
                assertTrue(exportedText.contains(expected), "no " + expected + " on the exporter's data port; see " + work);
            }
            // received writes files named digits-operation.txt, so any file whose operation is not
            // one of the two exporter ports, such as connect or data, fails this assert.
            try (Stream<Path> files = Files.list(exporterWork.resolve("collector"))) {
                assertTrue(files.allMatch(f -> f.getFileName().toString().matches("\\d+-port(" + statusPort + "|" + dataPort + ")\\.txt")),
                        "data exporter mode sent to apm.host; see " + work);
            }
        } finally {
            // Either process may be null when starting failed; waitFor lets each JVM exit before
            // the collectors stop.
            for (Process process : new Process[]{app, exported}) {
                if (process != null) {
                    process.destroy();
                    process.waitFor();
                }
            }
            collector.stop();
            exporter.stop();
        }
    }

    /**
     * Uses the test's own java; apminsight.home and apminsight.agent.homepath both point at the
     * directory holding the written conf, and stdout and stderr go to one log file.
     */
    private static Process start(Path home, int port, Path log) throws IOException {
        return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + new File(System.getProperty("agent.jar")).getAbsolutePath(),
                "-Dapminsight.home=" + home, "-Dapminsight.agent.homepath=" + home,
                "-jar", System.getProperty("example.jar"), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    /**
     * Binds port 0 and closes the socket at once, returning the port the OS chose.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The bodies the stand-in stored for one operation, with JSON's escaped slashes undone. */
    private static String received(Path work, String operation) throws IOException {
        try (Stream<Path> files = Files.list(work.resolve("collector"))) {
            // Sorted by file name, so bodies are joined in name order, one per line.
            List<Path> matching = files.filter(f -> f.getFileName().toString().endsWith("-" + operation + ".txt")).sorted().collect(Collectors.toList());
            StringBuilder all = new StringBuilder();
            for (Path file : matching) {
                all.append(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("\\/", "/")).append('\n');
            }
            return all.toString();
        }
    }

    private static boolean containsAll(String text, String[] expected) {
        // True for an empty array, since allMatch holds on no elements.
        return Stream.of(expected).allMatch(text::contains);
    }

    /**
     * Returns the status code, 500 included, or -1 when the connection fails, such as while the
     * server is still starting.
     */
    private static int get(int port, String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (IOException e) {
            return -1;
        }
    }
}
