/*
 * Stand-in for the push terminal, the program on the user's computer that the app pushes to; it
 * is not part of this repo. It speaks the app's protocol on 127.0.0.1 and keeps what it receives:
 *   GET  /ping                    200
 *   POST /push/text               JSON {"id": …, "text": …}, written to FOLDER/ID.txt
 *   POST /push/image?id=ID        the image bytes, written to FOLDER/ID.EXT (EXT from Content-Type)
 * A push with no usable id or an empty body gets 400. A resend of the same id overwrites its file.
 * Run: java stubs/Terminal.java [port] [folder]   (defaults: 2197 and terminal-inbox)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Terminal {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2197;
        Path folder = Paths.get(args.length > 1 ? args[1] : "terminal-inbox");
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ping", exchange -> answer(exchange, 200, "ok"));
        server.createContext("/push/text", exchange -> {
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String id = field(json, "id");
            String text = field(json, "text");
            if (!usable(id) || text == null || text.isEmpty()) {
                answer(exchange, 400, "need id and text");
                return;
            }
            Files.write(folder.resolve(id + ".txt"), text.getBytes(StandardCharsets.UTF_8));
            System.out.println("text  " + id + ": " + text.replace('\n', ' '));
            answer(exchange, 200, "ok");
        });
        server.createContext("/push/image", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String query = exchange.getRequestURI().getRawQuery();
            String id = query != null && query.startsWith("id=")
                    ? URLDecoder.decode(query.substring(3), StandardCharsets.UTF_8) : null;
            if (!usable(id) || body.length == 0) {
                answer(exchange, 400, "need id and image");
                return;
            }
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String ext = type.substring(type.indexOf('/') + 1).replaceAll("[^A-Za-z0-9].*", "");
            Path file = folder.resolve(id + "." + (ext.isEmpty() ? "bin" : ext));
            Files.write(file, body);
            System.out.println("image " + id + ": " + file.getFileName() + " (" + body.length + " bytes)");
            answer(exchange, 200, "ok");
        });
        server.start();
        System.out.println("terminal stand-in on http://127.0.0.1:" + port + ", keeping items in " + folder.toAbsolutePath());
    }

    private static boolean usable(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The string value of a top-level key in a flat JSON object, with its escapes undone. */
    private static String field(String json, String key) {
        int at = json.indexOf("\"" + key + "\"");
        if (at < 0) {
            return null;
        }
        int i = json.indexOf('"', json.indexOf(':', at + key.length() + 2));
        if (i < 0) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (i++; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                return out.toString();
            }
            if (c != '\\' || i + 1 >= json.length()) {
                out.append(c);
                continue;
            }
            char e = json.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return null;
    }
}
