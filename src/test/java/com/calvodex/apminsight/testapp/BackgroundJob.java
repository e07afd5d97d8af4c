package com.calvodex.apminsight.testapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/**
 * The application JavaAgentIT runs with the agent. instrumentation.conf names {@link #runJob} and
 * {@link #failJob}, so each call is a background transaction, which calls a local server with
 * HttpURLConnection. The first runJob waits {@code args[1]} ms at the server, later ones {@code args[2]}
 * ms (default 5); failJob gets a 404, then throws. The server prints the tracing headers it receives.
 * With {@code args[0]} "once" it runs one round and ends, otherwise it runs until it is stopped.
 */
public class BackgroundJob {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("HEADERS " + exchange.getRequestHeaders().getFirst("X-Site24x7-Id") + " " + exchange.getRequestHeaders().getFirst("traceparent"));
            String query = exchange.getRequestURI().getQuery();
            try {
                Thread.sleep(Long.parseLong(query.substring(query.indexOf('=') + 1)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, 2);
            exchange.getResponseBody().write("ok".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/job?ms=";
        BackgroundJob job = new BackgroundJob();
        IllegalStateException failure = new IllegalStateException("job failed");
        for (int round = 0; round == 0 || !"once".equals(args[0]); round++) {
            System.out.println("job returned " + job.runJob(url + (round == 0 ? args[1] : args.length > 2 ? args[2] : "5")));
            try {
                job.failJob(url.replace("/job", "/missing") + "5", failure);
                System.out.println("NOT THROWN");
            } catch (IllegalStateException e) {
                System.out.println(e == failure ? "SAME EXCEPTION" : "OTHER EXCEPTION " + e);
            }
            Thread.sleep(1000);
        }
        server.stop(0);
        System.out.println("APP DONE");
    }

    public int runJob(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        try (InputStream in = connection.getInputStream()) {
            while (in.read() != -1) {
                // drain
            }
        }
        return code;
    }

    public void failJob(String url, RuntimeException failure) throws IOException {
        ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        throw failure;
    }
}
