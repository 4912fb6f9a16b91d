package server;

// Stand-in for the licence server: it refuses every request (403) and prints each one.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;

public final class LicenseServerStub {
    private LicenseServerStub() {}

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("[Lizenzserver] abgelehnt: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException { start(Integer.parseInt(args[0])); }
}
