/*
 * STAND-IN for the unlock-code licence server (the real one can't be had here). It listens on
 * 127.0.0.1 and refuses every code: each request to /licence?code=..&device=.. is answered "0"
 * (invalid code). The app reads its address from the setting rcc.licence.url.
 * Run: java stubs/servers/licence/LicenceServer.java [--port 1928]; tests start it in-process.
 */
package licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LicenceServer {

    public static final int DEFAULT_PORT = 1928;
    public static final String ANSWER_REFUSED = "0";

    private final int port;
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public LicenceServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/licence", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (requests) {
                requests.add(String.valueOf(query));
            }
            System.out.println("licence: " + query + " -> refused");
            byte[] body = ANSWER_REFUSED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("licence: listening on http://127.0.0.1:" + port + "/licence");
    }

    public void stop() {
        server.stop(0);
    }

    /** The query of every request received so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 && args[0].equals("--port") ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        new LicenceServer(port).start();
    }
}
