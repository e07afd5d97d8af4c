package com.calvodex.apminsight.stubs.collector;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * A stand-in for the collector server, which cannot be had here. It answers the requests the agent
 * sends to {@code <apm.host>/arh/<operation>} the way the agent expects, so that the agent can run on
 * this machine, and it keeps what it received for a test or a person to read:
 * <ul>
 * <li>{@code POST /arh/connect} gets {@code {"result":true,"data":{"instance-info":{"instanceid":"<id>"}}}},
 * with one new id for each application name and port that connects; every other {@code POST /arh/<operation>}
 * gets {@code {"result":true,"data":{}}}.</li>
 * <li>Each request is written to {@code <dir>/<seq>-<operation>.txt} (request line, headers, a blank line,
 * then the body, gunzipped when it came gzip-encoded), numbered in arrival order, and one line is printed.</li>
 * <li>{@code GET /files/<name>} serves {@code <dir>/<name>} (the upgrade downloads); {@code GET /} answers 200.</li>
 * <li>{@code POST /queue[?op=<operation>]} with a JSON object as its body queues the object's fields for the
 * {@code data} of the next reply (to that operation only, when {@code op} is given).</li>
 * <li>Requests to the extra ports are recorded as {@code <dir>/<seq>-port<port>.txt}.</li>
 * </ul>
 * It never sends a licence response code and issues no keys.
 *
 * Usage: {@code java -jar collector.jar <port> <dir> [extraPort ...]}
 */
public class StandInCollector {

    private static final Pattern APP_NAME = Pattern.compile("\"application\\.name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern APP_PORT = Pattern.compile("\"port\"\\s*:\\s*\"?(\\d+)");
    /** Licence response codes (7xx) and the code that hands out a new licence key (921). */
    private static final Pattern LICENCE_CODE = Pattern.compile("\"response-code\"\\s*:\\s*\"?\\s*(7\\d\\d|921)\\b");

    private final int requestedPort;
    private final File dir;
    private final int[] extraPorts;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final AtomicInteger sequence = new AtomicInteger();
    private final AtomicLong nextInstanceId = new AtomicLong(System.currentTimeMillis());
    private final Map<String, String> instanceIds = new HashMap<String, String>();
    /** Queued reply fields: each entry is {operation or null, the members of a JSON object}. */
    private final List<String[]> queued = new ArrayList<String[]>();
    private ExecutorService executor;

    /**
     * @param port        port on 127.0.0.1 for the collector endpoints; 0 picks a free port
     * @param dir         directory that receives one file per request and serves /files/
     * @param extraPorts  further ports whose requests are only recorded (for the data exporter)
     */
    public StandInCollector(int port, File dir, int... extraPorts) {
        this.requestedPort = port;
        this.dir = dir;
        this.extraPorts = extraPorts == null ? new int[0] : extraPorts;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java -jar collector.jar <port> <dir> [extraPort ...]");
            System.exit(2);
        }
        int[] extra = new int[args.length - 2];
        for (int i = 0; i < extra.length; i++) {
            extra[i] = Integer.parseInt(args[i + 2]);
        }
        StandInCollector collector = new StandInCollector(Integer.parseInt(args[0]), new File(args[1]), extra);
        collector.start();
        System.out.println("Stand-in collector on http://127.0.0.1:" + collector.getPort() + ", writing to " + collector.dir.getAbsolutePath());
    }

    public synchronized void start() throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-collector");
            t.setDaemon(true);
            return t;
        });
        try {
            HttpServer main = bind(requestedPort);
            main.createContext("/", this::handleMain);
            for (int extraPort : extraPorts) {
                final int p = extraPort;
                bind(p).createContext("/", exchange -> handleExtra(exchange, p));
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        for (HttpServer server : servers) {
            server.start();
        }
    }

    public synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** The port of the collector endpoints, once started. */
    public int getPort() {
        return servers.get(0).getAddress().getPort();
    }

    /**
     * Queues the fields of a JSON object for the {@code data} of the next reply, the next reply to
     * {@code operation} only if it is not null. The text is copied into the reply as it is.
     *
     * @throws IllegalArgumentException if the text is not a JSON object, or sets a licence response code
     */
    public void queue(String operation, String jsonObject) {
        String text = jsonObject.trim();
        if (!text.startsWith("{") || !text.endsWith("}")) {
            throw new IllegalArgumentException("Not a JSON object: " + text);
        }
        if (LICENCE_CODE.matcher(text).find()) {
            throw new IllegalArgumentException("The stand-in sends no licence response codes");
        }
        String members = text.substring(1, text.length() - 1).trim();
        if (!members.isEmpty()) {
            synchronized (queued) {
                queued.add(new String[]{operation, members});
            }
        }
    }

    private HttpServer bind(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        servers.add(server);
        return server;
    }

    private void handleMain(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && path.startsWith("/arh/") && path.length() > 5) {
                String operation = path.substring(5);
                byte[] body = readBody(exchange);
                String file = record(exchange, operation, body);
                String data = "connect".equals(operation) ? "\"instance-info\":{\"instanceid\":\"" + instanceId(body) + "\"}" : "";
                String reply = "{\"result\":true,\"data\":{" + join(data, takeQueued(operation)) + "}}";
                log(exchange, body, file, reply);
                send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && "/queue".equals(path)) {
                String query = exchange.getRequestURI().getQuery();
                String operation = query != null && query.startsWith("op=") ? query.substring(3) : null;
                try {
                    queue(operation, new String(readBody(exchange), StandardCharsets.UTF_8));
                    send(exchange, 200, "text/plain", "queued\n".getBytes(StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    send(exchange, 400, "text/plain", (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } else if ("GET".equals(method) && path.startsWith("/files/")) {
                String name = path.substring(7);
                File file = new File(dir, name);
                if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            } else if ("GET".equals(method) && ("/".equals(path) || path.isEmpty())) {
                send(exchange, 200, "text/plain", "stand-in collector\n".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("error on " + exchange.getRequestURI() + ": " + e);
            sendError(exchange);
        } finally {
            exchange.close();
        }
    }

    private void handleExtra(HttpExchange exchange, int port) throws IOException {
        try {
            byte[] body = readBody(exchange);
            String file = record(exchange, "port" + port, body);
            String reply = "{\"result\":true,\"data\":{}}";
            log(exchange, body, file, reply);
            send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            System.out.println("error on port " + port + " " + exchange.getRequestURI() + ": " + e);
            sendError(exchange);
        } finally {
            exchange.close();
        }
    }

    /** The body, de-chunked by the server and gunzipped when it came gzip-encoded. */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.trim().equalsIgnoreCase("gzip")) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Writes the request to the next numbered file, complete before it shows under its name. */
    private String record(HttpExchange exchange, String operation, byte[] body) throws IOException {
        String name = String.format("%06d-%s.txt", sequence.incrementAndGet(), operation.replaceAll("[^A-Za-z0-9_.-]", "_"));
        StringBuilder head = new StringBuilder();
        head.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
        for (Map.Entry<String, List<String>> header : new TreeMap<String, List<String>>(exchange.getRequestHeaders()).entrySet()) {
            for (String value : header.getValue()) {
                head.append(header.getKey()).append(": ").append(value).append('\n');
            }
        }
        head.append('\n');
        File part = new File(dir, name + ".part");
        try (OutputStream out = Files.newOutputStream(part.toPath())) {
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
        }
        Files.move(part.toPath(), new File(dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
        return name;
    }

    private synchronized String instanceId(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        Matcher app = APP_NAME.matcher(text);
        Matcher port = APP_PORT.matcher(text);
        String key = app.find() && port.find() ? app.group(1) + ":" + port.group(1) : "request-" + sequence.get();
        String id = instanceIds.get(key);
        if (id == null) {
            id = String.valueOf(nextInstanceId.incrementAndGet());
            instanceIds.put(key, id);
        }
        return id;
    }

    private String takeQueued(String operation) {
        StringBuilder members = new StringBuilder();
        synchronized (queued) {
            for (Iterator<String[]> it = queued.iterator(); it.hasNext(); ) {
                String[] entry = it.next();
                if (entry[0] == null || entry[0].equals(operation)) {
                    members.append(members.length() > 0 ? "," : "").append(entry[1]);
                    it.remove();
                }
            }
        }
        return members.toString();
    }

    private static String join(String a, String b) {
        return a.isEmpty() ? b : b.isEmpty() ? a : a + "," + b;
    }

    private static void log(HttpExchange exchange, byte[] body, String file, String reply) {
        Headers headers = exchange.getRequestHeaders();
        String encoding = headers.getFirst("Content-Encoding");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getLocalAddress().getPort() + " "
                + exchange.getRequestURI().toString().replaceAll("license\\.key=[^&]*", "license.key=**")
                + " (" + body.length + " bytes" + (encoding != null ? ", " + encoding : "") + ") -> " + file + " replied " + reply);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A 500, unless the reply had already begun. */
    private static void sendError(HttpExchange exchange) {
        try {
            exchange.sendResponseHeaders(500, -1);
        } catch (IOException ignored) {
        }
    }
}
