// Stand-in for an IPTV panel (get.php?username=...&password=...&type=m3u_plus): a small working
// replacement that serves an m3u_plus playlist built from the channel list it is started with.
// Start: java stubs/M3uPanel.java <port> <username> <password> <channel-list file>
// Channel list: one channel a line, NAME|GROUP|LOGO|STREAM_URL (lines starting with # are skipped).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves a playlist built from the channel list, which is read once at startup. A request gets 404
 * unless its path is /get.php and type is m3u_plus. Otherwise it gets 401 unless the username and
 * password match, and only then 200 with the playlist. Error replies have no body. Tvg-id values
 * run 1, 2, 3 over the kept lines only.
 */
public class M3uPanel {
    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/M3uPanel.java <port> <username> <password> <channel-list file>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String username = args[1], password = args[2];
        List<String> channels = Files.readAllLines(Path.of(args[3]), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, username, password, channels));
        server.start();
        System.out.println("M3U panel stand-in on http://127.0.0.1:" + port + "/get.php");
    }

    private static void answer(HttpExchange exchange, String username, String password, List<String> channels) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!exchange.getRequestURI().getPath().equals("/get.php") || !"m3u_plus".equals(query.get("type"))) {
            send(exchange, 404, "");
        } else if (!username.equals(query.get("username")) || !password.equals(query.get("password"))) {
            send(exchange, 401, "");
        } else {
            send(exchange, 200, playlist(channels));
        }
    }

    private static String playlist(List<String> channels) {
        StringBuilder out = new StringBuilder("#EXTM3U\n");
        int id = 0;
        for (String line : channels) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            id++;
            out.append("#EXTINF:-1 tvg-id=\"").append(id).append("\" tvg-name=\"").append(f[0])
               .append("\" tvg-logo=\"").append(f[2]).append("\" group-title=\"").append(f[1])
               .append("\",").append(f[0]).append('\n').append(f[3]).append('\n');
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "audio/x-mpegurl; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
