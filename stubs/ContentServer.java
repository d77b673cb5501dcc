// Stand-in for the app's content server. Run: java stubs/ContentServer.java PORT FOLDER (PORT 0 picks a
// free one). GET /?dir=NAME answers a JSON array of the file names in FOLDER/NAME; GET /NAME/FILE
// answers that file's bytes; anything else is 404. It prints the base URL once it listens.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ContentServer {
    public static void main(String[] args) throws IOException {
        File root = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, root);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static void answer(HttpExchange exchange, File root) throws IOException {
        // The raw target, since a path that starts with "//" would parse as an authority.
        String[] target = exchange.getRequestURI().toString().split("\\?", 2);
        String path = URLDecoder.decode(target[0], StandardCharsets.UTF_8).replaceAll("^/+", "");
        String query = target.length == 2 ? target[1] : null;
        byte[] body = null;
        if (path.isEmpty() && query != null && query.startsWith("dir=")) {
            String[] names = new File(root, URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8)).list();
            if (names != null) {
                Arrays.sort(names);
                StringBuilder json = new StringBuilder("[");
                for (String name : names) {
                    json.append(json.length() > 1 ? "," : "").append('"')
                            .append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                }
                body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
        } else {
            String[] parts = path.split("/");
            File file = new File(new File(root, parts[0]), parts.length == 2 ? parts[1] : "");
            if (parts.length == 2 && !parts[0].startsWith(".") && !parts[1].startsWith(".") && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
