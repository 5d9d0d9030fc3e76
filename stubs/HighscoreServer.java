// Stand-in for the game's online highscore server (www.highscores.example), which is not part of
// this project. JDK only; start with: java stubs/HighscoreServer.java [port]   (default 8080)
// It listens on 127.0.0.1, keeps the submitted scores in memory and answers
// POST /submitscore.php with the name, the score and its place among the scores submitted so far.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighscoreServer {
    private static final List<Integer> scores = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "not found".getBytes(StandardCharsets.UTF_8);
            int status = 404;
            if ("POST".equals(exchange.getRequestMethod())
                    && "/submitscore.php".equals(exchange.getRequestURI().getPath())) {
                Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = submit(form.getOrDefault("name", ""), form.getOrDefault("score", "0"))
                        .getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("Highscore stand-in listening on http://127.0.0.1:" + port + "/submitscore.php");
    }

    private static synchronized String submit(String name, String score) {
        int value;
        try {
            value = Integer.parseInt(score.trim());
        } catch (NumberFormatException e) {
            value = 0;
        }
        int place = 1;
        for (int other : scores) {
            if (other > value) {
                place++;
            }
        }
        scores.add(value);
        return name + ": " + value + ", place " + place + " of " + scores.size();
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
