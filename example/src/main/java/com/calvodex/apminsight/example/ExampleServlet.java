/*
 * Serves the example host's paths, each doing one kind of work the agent reports: a JDBC query of
 * the H2 database, an HTTP call back to this same server, a logged failure, a thrown exception, or
 * a block timed through the agent API. createDatabase must run once before any /db request,
 * because queryItem reads the table it creates. The port given to the constructor must be the one
 * the server listens on, since /call uses it to reach /hello.
 */
package com.calvodex.apminsight.example;

import com.calvodex.apminsight.agent.api.CustomMetric;
import com.calvodex.apminsight.agent.api.CustomTracker;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers each path with one of the things the agent watches:
 * <ul>
 * <li>{@code /db?id=1}: a query of the in-memory H2 database over JDBC with a PreparedStatement;</li>
 * <li>{@code /call}: a call of the second local URL, {@code /hello}, with HttpURLConnection;</li>
 * <li>{@code /log}: a failure logged through java.util.logging;</li>
 * <li>{@code /fail}: an exception, so the request ends with HTTP 500;</li>
 * <li>{@code /custom?ms=100}: a block of {@code ms} milliseconds timed with the agent's CustomTracker, and a
 * count kept with its CustomMetric.</li>
 * </ul>
 */
public class ExampleServlet extends HttpServlet {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the table made by createDatabase is still there for each query, which opens a new
     * connection.
     */
    static final String DB_URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
    /**
     * Package-private, like METRIC_NAME, so that ExampleIT can search the reported data for these
     * exact names.
     */
    static final String TRACKER_NAME = "example-block";
    static final String METRIC_NAME = "example.custom.count";

    private static final Logger LOGGER = Logger.getLogger(ExampleServlet.class.getName());

    /**
     * Port of this servlet's own server, used only to build the /hello URL in callHello.
     */
    private final int port;

    ExampleServlet(int port) {
        this.port = port;
    }

    /**
     * A second call fails with an SQLException, because the table already exists in the database
     * that stays alive.
     */
    static void createDatabase() throws SQLException {
        try (Connection connection = DriverManager.getConnection(DB_URL)) {
            try (Statement create = connection.createStatement()) {
                create.execute("CREATE TABLE item(id INT PRIMARY KEY, name VARCHAR(40))");
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO item VALUES (?, ?)")) {
                String[] names = {"apple", "pear", "plum"};
                // Ids start at 1, so id 1 is apple, 2 is pear and 3 is plum.
                for (int i = 0; i < names.length; i++) {
                    insert.setInt(1, i + 1);
                    insert.setString(2, names[i]);
                    insert.executeUpdate();
                }
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String text;
        // The request URI excludes the query string, so /db?id=2 takes the "/db" case.
        switch (request.getRequestURI()) {
            case "/db":
                // Without an id parameter the query uses id 1; a non-numeric id makes parseInt
                // throw NumberFormatException out of doGet.
                text = queryItem(Integer.parseInt(param(request, "id", "1")));
                break;
            case "/call":
                text = callHello();
                break;
            case "/hello":
                text = "hello";
                break;
            case "/log":
                LOGGER.log(Level.SEVERE, "Asked to log a failure", new IOException("example failure"));
                text = "logged a failure";
                break;
            case "/fail":
                // Leaves doGet uncaught, so the container answers with HTTP 500.
                throw new IllegalStateException("Asked to fail");
            case "/custom":
                text = timeBlock(Long.parseLong(param(request, "ms", "100")));
                break;
            default:
                // Returns before the content type is set, so nothing but the 404 error is written.
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Paths: /db, /call, /hello, /log, /fail, /custom");
                return;
        }
        response.setContentType("text/plain");
        response.getWriter().println(text);
    }

    private static String queryItem(int id) throws IOException {
        try (Connection connection = DriverManager.getConnection(DB_URL);
             PreparedStatement query = connection.prepareStatement("SELECT name FROM item WHERE id = ?")) {
            query.setInt(1, id);
            try (ResultSet result = query.executeQuery()) {
                // For example id=2 gives "pear" and id=7 gives "no item 7".
                return result.next() ? result.getString(1) : "no item " + id;
            }
        } catch (SQLException e) {
            // doGet may throw only IOException, so the SQLException is wrapped rather than
            // declared.
            throw new IOException(e);
        }
    }

    private String callHello() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hello").openConnection();
        // getInputStream throws IOException for an error status such as 404, so the reply text is
        // built only for a successful answer.
        try (InputStream in = connection.getInputStream()) {
            return "/hello answered " + connection.getResponseCode() + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } finally {
            connection.disconnect();
        }
    }

    private static String timeBlock(long ms) {
        // Started before the sleep and stopped in finally, so the timed block ends even when the
        // sleep is interrupted.
        CustomTracker tracker = new CustomTracker(TRACKER_NAME);
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        } finally {
            tracker.stop();
        }
        // Counted once per request, after the tracker stops, whether or not the sleep was
        // interrupted.
        CustomMetric.increment(METRIC_NAME);
        return "timed a block of " + ms + " ms";
    }

    private static String param(HttpServletRequest request, String name, String fallback) {
        String value = request.getParameter(name);
        return value == null ? fallback : value;
    }
}
