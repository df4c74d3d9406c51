// Stand-in for the vendors' servers (they cannot be reached from here): one HTTPS server on
// 127.0.0.1:443 that serves the files of a folder its caller gives and keeps every request.
// The JVM reaches it through surefire's settings: stubs/tls/hosts maps the code's hosts to
// 127.0.0.1, and stubs/tls/truststore.p12 trusts its certificate (stubs/tls/server.p12).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    /** One request as the server saw it. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " [" + body + "]");
        }
    }

    private final HttpsServer server;
    private final File folder;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Integer> statuses = new HashMap<>();
    private final Map<String, Map<String, String>> headers = new HashMap<>();

    /** Serves the files under folder: GET /a/b.xml answers with folder/a/b.xml, or 404. */
    public StandInServer(File folder) throws Exception {
        this.folder = folder;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/tls/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Answers every request for path with this status (and the file, if there is one). */
    public synchronized void setStatus(String path, int status) {
        statuses.put(path, status);
    }

    /** Adds a response header to every answer for path. */
    public synchronized void setHeader(String path, String name, String value) {
        headers.computeIfAbsent(path, k -> new HashMap<>()).put(name, value);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Integer status;
        synchronized (this) {
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body));
            status = statuses.get(path);
            headers.getOrDefault(path, Map.of()).forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        }
        File file = new File(folder, path);
        byte[] content = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        if (status == null) {
            status = file.isFile() ? 200 : 404;
        }
        String type = URLConnection.guessContentTypeFromName(path);
        if (type != null) {
            exchange.getResponseHeaders().add("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(content);
        }
    }
}
