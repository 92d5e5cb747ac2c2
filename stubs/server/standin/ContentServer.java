// Stand-in for the player's content server, which can't be had here: see the class comment.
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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
 *   POST /PlayerBackend/user/login        {"user","password"} checked against &lt;folder&gt;/users.json
 *                                         -&gt; {"token"}, or 401 {"error"}
 *   GET /PlayerBackend/user/screens       with "Authorization: Bearer &lt;token&gt;": the user's screens
 *                                         [{"key","name"}], names from their screen files
 *   POST /PlayerBackend/report/media?playerId=&amp;time=&amp;name=   a play-count file's rows, kept (in
 *                                         memory) as report "media/&lt;name&gt;"
 *   POST /PlayerBackend/report/monitor?playerId=&amp;time=   a JSON status, one line of report
 *                                         "monitor/&lt;playerId&gt;"
 *   POST /PlayerBackend/ably/request-token   an Ably TokenRequest signed with &lt;folder&gt;/ably-key.txt
 * </pre>
 * users.json maps each user to {"password": "...", "screens": ["&lt;key&gt;", ...]}.
 * In the JSON files every string value starting with "/media/" is sent as an absolute URL on the
 * host the request was addressed to. Last-Modified is the file time; If-Modified-Since gives 304.
 * getReport returns a report's text, rows appended in the order received.
 * Query strings are ignored except by the report paths.
 * Run: java stubs/server/standin/ContentServer.java &lt;port&gt; &lt;folder&gt;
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
        server.createContext("/twitter/", this::handleTwitter);
        server.createContext("/PlayerBackend/user/", this::handleUser);
        server.createContext("/PlayerBackend/report/", this::handleReport);
        server.createContext("/PlayerBackend/ably/request-token", this::handleAblyToken);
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

    private static final Pattern USER_ENTRY = Pattern.compile(
            "\"([^\"]+)\"\\s*:\\s*\\{\\s*\"password\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"screens\"\\s*:\\s*\\[([^\\]]*)]\\s*}");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    /** Signed-in users by token. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /**
     * POST /PlayerBackend/ably/request-token {"channels": [{"channelId"}]}: {"success": true,
     * "token": an Ably TokenRequest for subscribing to those channels}, signed (HMAC-SHA256, as Ably
     * specifies) with the key in &lt;folder&gt;/ably-key.txt ("keyName:secret", the realtime stand-in's);
     * 404 without that file.
     */
    private void handleAblyToken(HttpExchange exchange) throws IOException {
        try {
            File keyFile = new File(folder, "ably-key.txt");
            if (!"POST".equals(exchange.getRequestMethod()) || !keyFile.isFile()) {
                sendJson(exchange, 404, "{\"success\":false,\"error\":\"not found\"}");
                return;
            }
            String[] key = Files.readString(keyFile.toPath()).trim().split(":", 2);
            StringBuilder capability = new StringBuilder();
            Matcher channel = Pattern.compile("\"channelId\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            while (channel.find()) {
                capability.append(capability.length() == 0 ? "{" : ",").append('"').append(channel.group(1)).append("\":[\"subscribe\"]");
            }
            capability.append(capability.length() == 0 ? "{}" : "}");
            long ttl = 60 * 60 * 1000, timestamp = System.currentTimeMillis();
            String nonce = UUID.randomUUID().toString().replace("-", "");
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(key[1].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = java.util.Base64.getEncoder().encodeToString(mac.doFinal(
                    (key[0] + "\n" + ttl + "\n" + capability + "\n\n" + timestamp + "\n" + nonce + "\n").getBytes(StandardCharsets.UTF_8)));
            sendJson(exchange, 200, "{\"success\":true,\"token\":{\"keyName\":\"" + key[0] + "\",\"ttl\":" + ttl + ",\"timestamp\":" + timestamp
                    + ",\"capability\":\"" + capability.toString().replace("\"", "\\\"") + "\",\"nonce\":\"" + nonce + "\",\"mac\":\"" + signature + "\"}}");
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private void handleUser(HttpExchange exchange) throws IOException {
        try {
            int status = serveUser(exchange);
            if (verbose) {
                System.out.println(status + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
        } finally {
            exchange.close();
        }
    }

    private int serveUser(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/PlayerBackend/user/login") && method.equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String user = jsonString(body, "user");
            String[] account = user == null ? null : userAccount(user);
            if (account == null || !account[0].equals(jsonString(body, "password"))) {
                return sendJson(exchange, 401, "{\"error\":\"Wrong user or password\"}");
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, user);
            return sendJson(exchange, 200, "{\"token\":\"" + token + "\"}");
        }
        if (path.equals("/PlayerBackend/user/screens") && method.equals("GET")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = auth == null || !auth.startsWith("Bearer ") ? null : sessions.get(auth.substring(7));
            String[] account = user == null ? null : userAccount(user);
            if (account == null) {
                return sendJson(exchange, 401, "{\"error\":\"Not signed in\"}");
            }
            StringBuilder list = new StringBuilder();
            Matcher keys = QUOTED.matcher(account[1]);
            while (keys.find()) {
                File file = child("screens", keys.group(1), ".json");
                if (file != null && file.isFile()) {
                    String name = jsonString(Files.readString(file.toPath()), "name");
                    list.append(list.length() == 0 ? "" : ",").append("{\"key\":\"").append(keys.group(1))
                            .append("\",\"name\":\"").append(name == null ? "" : name).append("\"}");
                }
            }
            return sendJson(exchange, 200, "[" + list + "]");
        }
        return sendJson(exchange, 404, "{\"error\":\"not found\"}");
    }

    /**
     * {password, screens list text} of a user in users.json, null for an unknown user.
     */
    private String[] userAccount(String user) throws IOException {
        File file = new File(folder, "users.json");
        Matcher entry = USER_ENTRY.matcher(file.isFile() ? Files.readString(file.toPath()) : "");
        while (entry.find()) {
            if (entry.group(1).equals(user)) {
                return new String[]{entry.group(2), entry.group(3)};
            }
        }
        return null;
    }

    /**
     * The first string value of name in a JSON text, as written there (escapes kept); null if none.
     */
    private static String jsonString(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static int sendJson(HttpExchange exchange, int status, String json) throws IOException {
        return send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void handleReport(HttpExchange exchange) throws IOException {
        try {
            int status = serveReport(exchange);
            if (verbose) {
                System.out.println(status + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
        } finally {
            exchange.close();
        }
    }

    /** Reports received, by "media/<name>" or "monitor/<playerId>". */
    private final Map<String, StringBuffer> reports = new ConcurrentHashMap<>();

    /**
     * The text received as a report (see above), null if none was.
     */
    public String getReport(String path) {
        StringBuffer report = reports.get(path);
        return report == null ? null : report.toString();
    }

    /**
     * Keeps a posted report; the answer tells how many characters were kept.
     */
    private int serveReport(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getRawPath();
        String playerId = query.get("playerId");
        if (!"POST".equals(exchange.getRequestMethod()) || playerId == null || !query.getOrDefault("time", "").matches("\\d+")) {
            return sendJson(exchange, 400, "{\"error\":\"POST with playerId and time expected\"}");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String report = null;
        if (path.equals("/PlayerBackend/report/media") && query.containsKey("name")) {
            report = "media/" + query.get("name");
        } else if (path.equals("/PlayerBackend/report/monitor")) {
            report = "monitor/" + playerId;
            body = body.trim() + "\n";
        }
        if (report == null) {
            return sendJson(exchange, 404, "{\"error\":\"not found\"}");
        }
        reports.computeIfAbsent(report, r -> new StringBuffer()).append(body);
        if (verbose) {
            System.out.print(report + ": " + body);
        }
        return sendJson(exchange, 200, "{\"kept\":" + body.length() + "}");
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

    /*
     * Twitter API v1.1 stand-in (the app's twitter.apiUrl setting = getBaseUrl() + "/twitter"), on
     * the tweets of <folder>/twitter/*.json: JSON arrays with one tweet object per line, each with
     * "text" and "user": {"id_str", ...}. Answers, newest (highest id) first, at most count tweets:
     *   GET /twitter/1.1/search/tweets.json?q=&count=    {"statuses": [tweets whose text holds every
     *                                                     word of q, in any case]}
     *   GET /twitter/1.1/statuses/user_timeline.json?count=  [tweets of the token's account]
     * The OAuth access token ("Authorization: OAuth ... oauth_token=...") is "<user id_str>-<any>";
     * without one, or for a user with no tweets, 401. More than <folder>/twitter/rate-limit (a
     * number, 180 if absent) requests per token within 15 minutes get 429 "Rate limit exceeded".
     * The signature is not checked.
     */
    private static final Pattern TWEET_ID = Pattern.compile("\"id_str\"\\s*:\\s*\"(\\d+)\"");
    private static final Pattern TWEET_TEXT = Pattern.compile("\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern TWEET_USER = Pattern.compile("\"user\"\\s*:\\s*\\{\\s*\"id_str\"\\s*:\\s*\"(\\d+)\"");
    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
    private static final long RATE_WINDOW_MS = 15 * 60 * 1000;
    /** Per token: {window start ms, requests in the window}. */
    private final java.util.Map<String, long[]> twitterRates = new java.util.HashMap<>();

    private void handleTwitter(HttpExchange exchange) throws IOException {
        try {
            int status = serveTwitter(exchange);
            if (verbose) {
                System.out.println(status + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
        } finally {
            exchange.close();
        }
    }

    private int serveTwitter(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        boolean search = path.equals("/twitter/1.1/search/tweets.json");
        if (!search && !path.equals("/twitter/1.1/statuses/user_timeline.json")) {
            return sendTwitter(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
        }
        java.util.Map<String, String> query = new java.util.HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher token = OAUTH_TOKEN.matcher(auth == null ? "" : auth);
        String userId = token.find() ? URLDecoder.decode(token.group(1), StandardCharsets.UTF_8).split("-", 2)[0] : "";

        java.util.List<String> tweets = new java.util.ArrayList<>();
        File[] files = new File(folder, "twitter").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String tweet = line.trim().replaceAll(",$", "");
                if (tweet.startsWith("{")) {
                    tweets.add(tweet);
                }
            }
        }
        if (tweets.stream().noneMatch(t -> userId.equals(group(TWEET_USER, t)))) {
            return sendTwitter(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        }
        String limit = new File(folder, "twitter/rate-limit").isFile() ? Files.readString(new File(folder, "twitter/rate-limit").toPath()).trim() : "180";
        synchronized (twitterRates) {
            long now = System.currentTimeMillis();
            long[] rate = twitterRates.computeIfAbsent(userId, k -> new long[]{now, 0});
            if (now - rate[0] >= RATE_WINDOW_MS) {
                rate[0] = now;
                rate[1] = 0;
            }
            // Twitter also sends x-rate-limit-limit, x-rate-limit-remaining and x-rate-limit-reset
            // headers with its answers. This stub sends none of them, so a client here learns of
            // the limit only from the 429.
            if (++rate[1] > Long.parseLong(limit)) {
                return sendTwitter(exchange, 429, "{\"errors\":[{\"code\":88,\"message\":\"Rate limit exceeded\"}]}");
            }
        }

        // Each word of q is matched as a plain substring of the text, so q=sign finds "signage",
        // and OR or quoted phrases count as ordinary words. Twitter's search matches whole terms
        // and reads those operators.
        String[] words = search ? query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+") : new String[0];
        // Twitter caps count at 100 for search and 200 for a timeline. This stub uses whatever
        // number it is given.
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 15;
        StringBuilder list = new StringBuilder();
        tweets.stream()
                .filter(t -> search ? java.util.Arrays.stream(words).allMatch(w -> group(TWEET_TEXT, t).toLowerCase(Locale.ROOT).contains(w))
                        : userId.equals(group(TWEET_USER, t)))
                .sorted(java.util.Comparator.comparing((String t) -> Long.parseLong(group(TWEET_ID, t))).reversed())
                .limit(count)
                .forEach(t -> list.append(list.length() == 0 ? "\n" : ",\n").append(t));
        // The search answer holds only "statuses". Twitter's search also returns a
        // "search_metadata" object, which this stub leaves out.
        return sendTwitter(exchange, 200, search ? "{\"statuses\": [" + list + "\n]}" : "[" + list + "\n]");
    }

    private static String group(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : "";
    }

    private static int sendTwitter(HttpExchange exchange, int status, String json) throws IOException {
        return send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
