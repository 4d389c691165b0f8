// Stand-in for the access-code server (sports_login.php, sports_events.php). That server sells and
// checks access codes, a licence server, so this stand-in ALWAYS REFUSES: every code gets ok:false.
// Start: java stubs/AccessCodeServer.java <port>, then point the app at it with
// -Dsports.api.url=http://127.0.0.1:<port>/ytpremium/api/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AccessCodeServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AccessCodeServer::answer);
        server.start();
        System.out.println("Access-code stand-in (always refuses) on http://127.0.0.1:" + port + "/");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        exchange.getRequestBody().readAllBytes();
        int status = 200;
        String body;
        if (path.endsWith("/sports_login.php") && exchange.getRequestMethod().equals("POST")) {
            body = "{\"ok\":false,\"error\":2,\"reason\":\"Código inválido\"}";
        } else if (path.endsWith("/sports_events.php") && exchange.getRequestMethod().equals("GET")) {
            body = "{\"ok\":false,\"error\":2,\"reason\":\"Código inválido\",\"categories\":[],\"events\":[]}";
        } else {
            status = 404;
            body = "{\"ok\":false,\"error\":404,\"reason\":\"No encontrado\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
