/*
 * Runs NetWork requests against a JDK HttpServer on a free loopback port. Its single handler
 * records every request into received and answers "answer to METHOD", returning 404 for /missing
 * and delaying /slow by 1.5 s. Requests are JSON strings passed through QmlHost.call; the tests
 * wait for a success or error event, then check both the recorded request and the event log. A
 * fresh server and NetWork object are made before each test, and the server is stopped after it.
 */
package fm.fmnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** NetWork driven as the host does, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkTest {
    private HttpServer server;
    private String base;
    /** Each request the server got: method, path and query, X-Token header, Content-Type, body. */
    private final List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());
    /**
     * A new NetWork object for each test, so no saved cookie or pending request carries over
     * between tests.
     */
    private Object network;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is read before answering, so the recorded body is complete even for
            // multipart uploads.
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            String path = exchange.getRequestURI().getPath();
            // The URI is recorded with its query string, so the cookie test can see an appended
            // token. Headers that were not sent are recorded as null.
            received.add(new String[]{exchange.getRequestMethod() + " " + exchange.getRequestURI(),
                    exchange.getRequestHeaders().getFirst("X-Token"), exchange.getRequestHeaders().getFirst("Content-Type"),
                    body.toString("UTF-8")});
            // The delay keeps /slow requests in flight long enough for the cancel test to cancel
            // them; an interrupt is passed on instead of swallowed.
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] answer = ("answer to " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            // /missing still gets a body, so an error has to come from the status code alone.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        QmlHost.start();
        network = QmlHost.create("fm.fmnetwork.NetWork");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String request(String json) throws Exception {
        // Clearing first means the returned log holds only this request's events.
        QtNative.events.clear();
        QmlHost.call(network, "request", json);
        // Waits up to 5 s for success, then 10 ms for error; the test fails if neither event
        // arrives.
        assertTrue(QmlHost.waitForEvent("success", 5000) || QmlHost.waitForEvent("error", 10));
        QmlHost.waitFor(50);
        return QmlHost.events();
    }

    @Test
    public void requestsSendMethodHeadersAndBodyThenSucceed() throws Exception {
        // The same request once per method: the X-Token header always goes out, and the data
        // string is the body for every method except GET, whose recorded body is empty.
        for (String method : new String[]{"get", "post", "put", "delete"}) {
            String events = request("{\"url\":\"" + base + "/items\",\"id\":\"" + method + "\",\"method\":\"" + method
                    + "\",\"data\":\"{\\\"a\\\":1}\",\"header\":{\"X-Token\":\"t1\"},\"charset\":\"UTF-8\",\"timeout\":5000}");
            String[] got = received.get(received.size() - 1);
            assertEquals(method.toUpperCase() + " /items", got[0]);
            assertEquals("t1", got[1]);
            assertEquals(method.equals("get") ? "" : "{\"a\":1}", got[3]);
            // Success is the last event, carrying the server's answer text.
            assertTrue(events, events.endsWith("NetWork success answer to " + method.toUpperCase()));
        }
        // JSON without an id sends nothing
        QmlHost.call(network, "request", "{\"url\":\"" + base + "/items\"}");
        // After 200 ms the server has still seen only the four requests from the loop.
        QmlHost.waitFor(200);
        assertEquals(4, received.size());
    }

    @Test
    public void notFoundAndRefusedGiveErrorAndNoSuccess() throws Exception {
        // A 404 yields an error event and never a success.
        String events = request("{\"url\":\"" + base + "/missing\",\"id\":\"m\"}");
        assertTrue(events, events.contains("NetWork error ") && !events.contains("success"));
        // The port is kept before stopping, so the second request goes to a port nothing listens
        // on. The log then starts with the error, with no earlier event.
        int closed = server.getAddress().getPort();
        server.stop(0);
        events = request("{\"url\":\"http://127.0.0.1:" + closed + "/x\",\"id\":\"r\",\"timeout\":2000}");
        assertTrue(events, events.startsWith("NetWork error ") && !events.contains("success"));
    }

    @Test
    public void uploadsPostTheFileWithTheMimeOfItsExtension() throws Exception {
        File dir = Files.createTempDirectory("up").toFile();
        // The MIME type follows the extension: lowercase .png gives image/png, while uppercase
        // .JPG, an unknown extension and no extension at all fall back to
        // application/octet-stream.
        String[][] cases = {{"photo.png", "image/png"}, {"photo.JPG", "application/octet-stream"},
                {"notes.zzz", "application/octet-stream"}, {"README", "application/octet-stream"}};
        for (String[] c : cases) {
            File file = new File(dir, c[0]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("content".getBytes(StandardCharsets.UTF_8));
            }
            // fileField names the multipart part that carries the file.
            String events = request("{\"url\":\"" + base + "/upload\",\"id\":\"u\",\"method\":\"upload\",\"path\":\""
                    + file.getPath() + "\",\"fileField\":\"picture\"}");
            String[] got = received.get(received.size() - 1);
            assertEquals("POST /upload", got[0]);
            assertTrue(got[2], got[2].startsWith("multipart/form-data"));
            assertTrue(got[3], got[3].contains("name=\"picture\"; filename=\"" + c[0] + "\""));
            assertTrue(got[3], got[3].contains("Content-Type: " + c[1]) && got[3].contains("content"));
            // An upload raises progress events carrying a total first, and success last.
            assertTrue(events, events.startsWith("NetWork progress {\"total\":") && events.endsWith("NetWork success answer to POST"));
        }
        // Without fileField the part is named files[].
        request("{\"url\":\"" + base + "/upload\",\"id\":\"u\",\"method\":\"upload\",\"path\":\"" + new File(dir, "photo.png") + "\"}");
        assertTrue(received.get(received.size() - 1)[3].contains("name=\"files[]\"; filename=\"photo.png\""));
        // Keys in data become extra form parts, so album arrives as its own part whose value 7
        // sits between the blank line and the closing CRLF.
        request("{\"url\":\"" + base + "/upload\",\"id\":\"u\",\"method\":\"upload\",\"data\":\"{\\\"album\\\":7}\",\"path\":\"" + new File(dir, "photo.png") + "\"}");
        String[] got = received.get(received.size() - 1);
        assertTrue(got[2], got[2].startsWith("multipart/form-data"));
        assertTrue(got[3], got[3].contains("name=\"album\"\r\n") && got[3].contains("\r\n\r\n7\r\n")
                && got[3].contains("name=\"files[]\"; filename=\"photo.png\"") && got[3].contains("content"));
    }

    @Test
    public void downloadsSaveTheBodyAtThePath() throws Exception {
        File target = new File(Files.createTempDirectory("down").toFile(), "answer.txt");
        // A download is sent as GET. Its success payload is the absolute path of the saved file,
        // which holds the response body.
        String events = request("{\"url\":\"" + base + "/file\",\"id\":\"d\",\"method\":\"download\",\"path\":\"" + target + "\"}");
        assertTrue(events, events.startsWith("NetWork progress {\"total\":") && events.endsWith("NetWork success " + target.getAbsolutePath()));
        assertEquals("answer to GET", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void savedCookiesGoAsQueryParametersToTheirAddress() throws Exception {
        // Saves the token abc for the /api/login address.
        QmlHost.call(network, "saveCookie", "{\"url\":\"" + base + "/api/login\",\"token\":\"abc\"}");
        // With useCookie, the token is added to a request under /api, joined with & because the
        // URL already has a query.
        request("{\"url\":\"" + base + "/api/data?page=2\",\"id\":\"c\",\"useCookie\":true}");
        assertEquals("GET /api/data?page=2&token=abc", received.get(0)[0]);
        // A path outside /api gets no token even with useCookie.
        request("{\"url\":\"" + base + "/other/data\",\"id\":\"c\",\"useCookie\":true}");
        assertEquals("GET /other/data", received.get(1)[0]);
        // Without useCookie no token is sent, even under /api.
        request("{\"url\":\"" + base + "/api/data\",\"id\":\"c\"}");
        assertEquals("GET /api/data", received.get(2)[0]);
    }

    @Test
    public void cancelledRequestsSendNoSuccess() throws Exception {
        // The 300 ms wait lets the request reach the server's 1.5 s sleep, and cancelRequest
        // returns the id it cancelled.
        QmlHost.call(network, "request", "{\"url\":\"" + base + "/slow\",\"id\":\"s\"}");
        QmlHost.waitFor(300);
        assertEquals("s", QmlHost.call(network, "cancelRequest", "s"));
        File target = new File(Files.createTempDirectory("down").toFile(), "slow.txt");
        QmlHost.call(network, "request", "{\"url\":\"" + base + "/slow\",\"id\":\"d\",\"method\":\"download\",\"path\":\"" + target + "\"}");
        QmlHost.waitFor(300);
        QmlHost.call(network, "cancelRequest", "d");
        // 2000 ms outlasts both delayed answers; both requests reached the server, yet no success
        // was raised.
        QmlHost.waitFor(2000);
        assertEquals(2, received.size());
        assertFalse(QmlHost.events(), QmlHost.events().contains("success"));
    }
}
