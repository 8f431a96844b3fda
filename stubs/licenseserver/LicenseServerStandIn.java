/*
 * Stand-in for the licence server, which can't be had here. It always refuses: GET
 * /verify/check?id=... answers 404 with a "uuid" header made from the id, and never 200.
 * Run by itself: java -cp target/classes licenseserver.LicenseServerStandIn [port]
 */
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class LicenseServerStandIn {

    /** Starts on localhost; port 0 takes a free one. The address to use is "http://localhost:" + port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/verify/check", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
            exchange.getResponseHeaders().set("uuid", UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("License server stand-in: http://localhost:" + server.getAddress().getPort());
    }
}
