package pushserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's push server, which is not rebuilt here. Listens on 127.0.0.1 and answers
 * each GET with the JSON array of {id, title, message} messages it was started with, printing the
 * device_id, user_id and lang that it was asked with.
 */
public class PushServer {
    private final HttpServer _server;

    public PushServer(String messages) throws IOException {
        byte[] body = messages.getBytes(StandardCharsets.UTF_8);
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            System.out.println("Push server polled with " + exchange.getRequestURI().getQuery());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _server.start();
    }

    public String GetURL() {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/messages";
    }

    public void Stop() {
        _server.stop(0);
    }
}
