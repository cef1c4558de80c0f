/*
 * Stand-in for the link rating service that app.urlfilter.UrlChecker asks (the maker's web
 * reputation service can't be had here). A small HTTP server on 127.0.0.1 that rates links from the
 * list it ships, stubs/ratingserver/ratings.txt.
 *
 * Start: java -cp <classes> ratingserver.RatingServer [port [ratings file]]
 *        (defaults 18093, the port of R.string.url_rating_service, and stubs/ratingserver/ratings.txt)
 *
 * Protocol: GET /rate?url=<the URL> answers 200 text/plain with key=value lines:
 *   category  kind of threat (0 none), from the list
 *   level     0 unrated, 1 safe, 2 suspicious, 3 dangerous
 *   score     0 to 100, higher is riskier
 *   wildcard  -1 when the rating is for that URL only, else the number of host labels of the listed
 *             domain it holds for (it holds for every name under that domain too)
 *   ttl       how long the answer may be cached, in milliseconds
 * A request without url answers 400.
 */
package ratingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class RatingServer {
    public static final int DEFAULT_PORT = 18093;
    public static final String DEFAULT_RATINGS = "stubs/ratingserver/ratings.txt";
    private static final long LISTED_TTL = 86400000L;
    private static final long UNLISTED_TTL = 3600000L;

    // Listed URLs and hosts; each value is {category, level, score}.
    private final Map<String, int[]> urls = new HashMap<>();
    private final Map<String, int[]> hosts = new HashMap<>();
    private final HttpServer server;

    private RatingServer(int port, String ratingsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(ratingsFile), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length < 4 || fields[0].startsWith("#")) {
                continue;
            }
            int[] rating = {Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3])};
            if (fields[0].contains("://")) {
                this.urls.put(fields[0], rating);
            } else {
                this.hosts.put(fields[0].toLowerCase(Locale.ROOT), rating);
            }
        }
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/rate", this::handle);
        this.server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port (see getPort). */
    public static RatingServer start(int port, String ratingsFile) throws IOException {
        return new RatingServer(port, ratingsFile);
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
    }

    /** The answer for one URL, as the key=value lines the service sends. */
    String rate(String url) {
        int[] rating = this.urls.get(url);
        int wildcard = -1;
        if (rating == null) {
            String host = URI.create(url).getHost();
            // The host itself, then each parent domain: a.b.example.test, b.example.test, ...
            String[] labels = host == null ? new String[0] : host.toLowerCase(Locale.ROOT).split("\\.");
            for (int i = 0; i < labels.length && rating == null; i++) {
                rating = this.hosts.get(String.join(".", Arrays.copyOfRange(labels, i, labels.length)));
                wildcard = labels.length - i;
            }
        }
        if (rating == null) {
            return "category=0\nlevel=0\nscore=0\nwildcard=-1\nttl=" + UNLISTED_TTL + "\n";
        }
        return "category=" + rating[0] + "\nlevel=" + rating[1] + "\nscore=" + rating[2] + "\nwildcard=" + wildcard + "\nttl=" + LISTED_TTL + "\n";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String url = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("url=")) {
                url = URLDecoder.decode(param.substring(4), "UTF-8");
            }
        }
        int status = 400;
        String body = "missing url\n";
        if (url != null) {
            try {
                body = rate(url);
                status = 200;
            } catch (IllegalArgumentException e) {
                body = "not a URL\n";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(exchange.getRequestURI() + " -> " + status);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        RatingServer ratingServer = start(port, args.length > 1 ? args[1] : DEFAULT_RATINGS);
        System.out.println("Rating service on http://127.0.0.1:" + ratingServer.getPort() + "/");
    }
}
