/*
 * Stand-in for the collection server, which is not to be had here. A single-file program:
 *   java stubs/CollectorServer.java [port]
 * It listens on 127.0.0.1 (port 8080 unless given), accepts the SDK's POSTs, prints each record
 * (records end with ';', fields are split by \u0001) and answers 200.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CollectorServer {

    private static final String[] FIELDS = {"appKey", "appId", "time", "event", "params", "channel", "session"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String record : body.split(";")) {
                if (record.isEmpty()) {
                    continue;
                }
                String[] values = record.split("\u0001", -1);
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < values.length; i++) {
                    line.append(i < FIELDS.length ? FIELDS[i] : "field" + i).append('=').append(values[i]).append(' ');
                }
                System.out.println(line.toString().trim());
            }
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Collecting on http://127.0.0.1:" + port + "/");
    }
}
