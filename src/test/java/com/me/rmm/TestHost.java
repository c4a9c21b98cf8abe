package com.me.rmm;

import com.manageengine.ads.fw.api.ProductsStandInServlet;
import com.me.devicemanagement.onpremise.start.DCStarter;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/** Starts the stand-in host once per test run on a free localhost port, with the test seed and reply files. */
public final class TestHost {
    private static int port;
    private static Path replies;

    private TestHost() {
    }

    public static synchronized int port() throws Exception {
        // Port 0 marks "not started". The method is synchronized, so the host starts once per run.
        if (port == 0) {
            replies = Files.createTempDirectory("replies");
            // Both properties are set before the host starts.
            System.setProperty("rmm.replies", replies.toString());
            System.setProperty("rmm.seed", Path.of("src/test/resources/test-seed.json").toAbsolutePath().toString());
            // Port 0 asks the OS for a free port. The socket is closed before the host starts, so
            // the host can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            DCStarter.start(port);
            // The host is stopped when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(DCStarter::stop));
        }
        return port;
    }

    /** Sets the reply the products' stand-in gives for a product's API. */
    public static void reply(String tag, String api, Object json) throws Exception {
        port();
        // For example tag "DC" and api "X" write "DC_X.json", replacing any earlier reply for that
        // pair.
        Files.writeString(replies.resolve(tag + "_" + api + ".json"), json.toString());
    }

    /** The requests the products' stand-in got for an API. */
    public static List<JSONObject> requests(String api) {
        // Requests without an "api" field never match.
        return ProductsStandInServlet.getRequests().stream().filter(r -> api.equals(r.optString("api"))).collect(Collectors.toList());
    }

    /** Calls the host; headers come as name, value pairs. */
    public static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        // Content-Type defaults to JSON; a pair naming it replaces the default.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        // Headers must come in pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.setHeader(headers[i], headers[i + 1]);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(String path, String... headers) throws Exception {
        return call("GET", path, null, headers);
    }
}
