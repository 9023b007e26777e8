/*
 * Exercises HttpFetcher against a JDK HttpServer on a free local port. The server records the
 * query and three request headers of the last request and answers "hello body" with 200 for /ok
 * and 404 for any other path. The tests check the sent query and headers, a result and failure
 * state after a good answer and after a non-200 one, and a request that hangs while connecting.
 * That hanging request is dropped for a new one.
 */
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * HttpFetcher against a server on this machine that records the request: /ok answers 200 with a
 * body, every other path 404.
 */
public class HttpFetcherTest {
    /**
     * Written by the server's handler thread and read by the tests after the fetch completes.
     */
    private static HttpServer server;
    private static String base;
    private static String query;
    private static String userAgent;
    private static String carrier;
    private static String connection;

    @BeforeClass
    public static void startServer() throws Exception {
        Suite.start("GloftGREY", Suite.closedPort());
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path gets the same body; only the status code depends on whether the path is
        // exactly /ok.
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getQuery();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            carrier = exchange.getRequestHeaders().getFirst("CarrierDeviceId");
            connection = exchange.getRequestHeaders().getFirst("Connection");
            byte[] body = "hello body".getBytes("US-ASCII");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        // Port 0 asks the system for a free port, which is read back to build the base URL.
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * fetch runs in the background, so the helper polls until the fetcher is no longer busy and
     * has either failed or holds a result.
     */
    private static HttpFetcher fetch(String url, String payload) throws InterruptedException {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.fetch(url, payload);
        Suite.await("the fetch", () -> !fetcher.busy && (fetcher.failed || fetcher.result != null));
        return fetcher;
    }

    @Test
    public void getSendsThePayloadAndHeadersAndKeepsTheBody() throws Exception {
        HttpFetcher.carrierDeviceId = "device-7";
        HttpFetcher fetcher = fetch(base + "/ok", "app-1.0");
        // The payload goes out as the query b=<payload>&v=1, and the static carrierDeviceId is
        // sent as the CarrierDeviceId header.
        assertEquals("b=app-1.0&v=1", query);
        assertEquals("AppClient/1.0", userAgent);
        assertEquals("device-7", carrier);
        assertEquals("close", connection);
        assertFalse(fetcher.failed);
        assertEquals("hello body", fetcher.result);
    }

    @Test
    public void requestDroppedWhileConnectingEndsBeforeTheNextOneStarts() throws Exception {
        // A server that never accepts: once its backlog is full, a connect to it hangs.
        ServerSocket hung = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        Vector<Socket> queued = new Vector<>();
        try {
            while (true) {
                Socket socket = new Socket();
                queued.add(socket);
                socket.connect(hung.getLocalSocketAddress(), 200);
            }
        } catch (SocketTimeoutException full) {
        }
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.fetch("http://localhost:" + hung.getLocalPort() + "/license", "app-1.0");
        // The worker of the hanging request is kept so the test can join it at the end.
        Thread dropped = fetcher.worker;
        // The hung server goes away later, and the dropped connect then fails.
        new Thread(() -> {
            try {
                Thread.sleep(500);
                hung.close();
                for (Socket socket : queued) {
                    socket.close();
                }
            } catch (Exception e) {
            }
        }).start();
        // as if the running request had begun more than 30 seconds ago
        LicenseValidator.lastRequestTime = 0;
        // With lastRequestTime at 0 the running request counts as stale, so this call starts a new
        // request in place of the hung one. After the hung server closes at about 500 ms, the
        // dropped worker fails and ends. The result must still be the second request's body, with
        // failed left false.
        fetcher.fetch(base + "/ok", "app-1.0");
        Suite.await("the fetch", () -> !fetcher.busy && (fetcher.failed || fetcher.result != null));
        dropped.join();
        assertFalse(fetcher.failed);
        assertEquals("hello body", fetcher.result);
    }

    @Test
    public void non200AnswerFailsWithoutResult() throws Exception {
        // A 404 answer sets failed and leaves result null, even though the server sent a body.
        HttpFetcher fetcher = fetch(base + "/missing", "app-1.0");
        assertTrue(fetcher.failed);
        assertNull(fetcher.result);
    }
}
