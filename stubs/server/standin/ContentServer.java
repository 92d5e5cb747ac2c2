package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the player's content server, serving a folder:
 * <pre>
 *   GET /PlayerBackend/screen/&lt;key&gt;      &lt;folder&gt;/screens/&lt;key&gt;.json
 *   GET /PlayerBackend/playerconf/&lt;key&gt;  &lt;folder&gt;/playerconf/&lt;key&gt;.json
 *   GET /media/&lt;name&gt;                    &lt;folder&gt;/media/&lt;name&gt;
 * </pre>
 * In the JSON files every string value starting with "/media/" is sent as an absolute URL on the
 * host the request was addressed to. Last-Modified is the file time; If-Modified-Since gives 304.
 * Query strings are ignored. Run: java stubs/server/standin/ContentServer.java &lt;port&gt; &lt;folder&gt;
 */
public class ContentServer {

    private static final Pattern MEDIA_PATH = Pattern.compile("\"(/media/[^\"]*)\"");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private volatile boolean verbose;

    private ContentServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Starts serving folder on port (0 picks a free port, see getPort).
     */
    public static ContentServer start(int port, File folder) throws IOException {
        ContentServer contentServer = new ContentServer(port, folder);
        contentServer.server.start();
        return contentServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The server URL the app is given, e.g. http://localhost:8123 (the paths above go after it).
     */
    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java ContentServer.java <port> <folder>");
            System.exit(2);
        }
        ContentServer contentServer = start(Integer.parseInt(args[0]), new File(args[1]));
        contentServer.verbose = true;
        System.out.println("serving " + new File(args[1]).getAbsolutePath() + " at " + contentServer.getBaseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int status = serve(exchange);
            if (verbose) {
                System.out.println(status + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
        } finally {
            exchange.close();
        }
    }

    private int serve(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            return send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getRawPath();
        File file = null;
        boolean json = false;
        if (path.startsWith("/PlayerBackend/screen/")) {
            file = child("screens", path.substring("/PlayerBackend/screen/".length()), ".json");
            json = true;
        } else if (path.startsWith("/PlayerBackend/playerconf/")) {
            file = child("playerconf", path.substring("/PlayerBackend/playerconf/".length()), ".json");
            json = true;
        } else if (path.startsWith("/media/")) {
            file = child("media", path.substring("/media/".length()), "");
        }
        if (file == null || !file.isFile()) {
            return send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        }

        // HTTP dates have whole seconds
        long modified = file.lastModified() / 1000 * 1000;
        exchange.getResponseHeaders().set("Last-Modified", httpDate(modified));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && modified <= parseHttpDate(since)) {
            exchange.sendResponseHeaders(304, -1);
            return 304;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (json) {
            body = absoluteMediaUrls(new String(body, StandardCharsets.UTF_8), exchange).getBytes(StandardCharsets.UTF_8);
            return send(exchange, 200, "application/json; charset=utf-8", body);
        }
        return send(exchange, 200, contentType(file.getName()), body);
    }

    /**
     * The file for a URL-encoded name under a sub-folder; null for names that leave the folder.
     */
    private File child(String dir, String rawName, String suffix) {
        String name = URLDecoder.decode(rawName, StandardCharsets.UTF_8);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        return new File(new File(folder, dir), name + suffix);
    }

    private static String absoluteMediaUrls(String json, HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        String base = "http://" + host;
        return MEDIA_PATH.matcher(json).replaceAll(m -> Matcher.quoteReplacement("\"" + base + m.group(1) + "\""));
    }

    private static int send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".webm")) return "video/webm";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String httpDate(long millis) {
        return httpDateFormat().format(new Date(millis));
    }

    private static long parseHttpDate(String value) {
        try {
            return httpDateFormat().parse(value).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }
}
