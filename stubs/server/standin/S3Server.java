// Stand-in for Amazon S3, which can't be had here: see the class comment.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for Amazon S3, where the player uploads its impression reports: an HTTPS server on
 * 127.0.0.1 taking path-style object PUTs, as the AWS SDK sends them to an endpoint given as an
 * IP address:
 * <pre>
 *   PUT /&lt;bucket&gt;/&lt;key&gt;   stored as &lt;folder&gt;/&lt;bucket&gt;/&lt;key&gt;, answered with its ETag, the
 *                         hex MD5 of the data (an aws-chunked body is decoded first)
 * </pre>
 * Requests without an AWS4 signature get 403; the signature itself is not checked. The TLS key
 * is a self-signed one for 127.0.0.1 in &lt;folder&gt;/.s3-standin.p12, made with the JDK's keytool
 * on the first start; clients must trust it (see getCertificate, trustingSocketFactory).
 * Run: java stubs/server/standin/S3Server.java &lt;port&gt; &lt;folder&gt;
 */
public class S3Server {

    private static final String KEYSTORE = ".s3-standin.p12";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final File folder;
    private final X509Certificate certificate;
    private volatile boolean verbose;

    private S3Server(int port, File folder) throws Exception {
        this.folder = folder;
        KeyStore keys = loadKeyStore(new File(folder, KEYSTORE));
        certificate = (X509Certificate) keys.getCertificate("s3");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Starts storing objects in folder on port (0 picks a free port, see getPort).
     */
    public static S3Server start(int port, File folder) throws Exception {
        S3Server s3Server = new S3Server(port, folder);
        s3Server.server.start();
        return s3Server;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The endpoint (host:port) the app's S3 endpoint setting takes.
     */
    public String getEndpoint() {
        return "127.0.0.1:" + getPort();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Socket factory of a client that trusts this server's certificate only.
     */
    public SSLSocketFactory trustingSocketFactory() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("s3", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustManagers.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java S3Server.java <port> <folder>");
            System.exit(2);
        }
        S3Server s3Server = start(Integer.parseInt(args[0]), new File(args[1]));
        s3Server.verbose = true;
        System.out.println("storing objects in " + new File(args[1]).getAbsolutePath() + " at https://" + s3Server.getEndpoint());
    }

    /**
     * Loads the key store, first making it with keytool when it is missing.
     */
    private static KeyStore loadKeyStore(File file) throws Exception {
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "s3", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD);
        }
        return keys;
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
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 Credential=")) {
            return sendError(exchange, 403, "AccessDenied", "no AWS4 signature");
        }
        // Every method but PUT gets 405 here, while S3 also serves GET, HEAD and DELETE on objects
        // and the bucket operations.
        if (!"PUT".equals(exchange.getRequestMethod())) {
            return sendError(exchange, 405, "MethodNotAllowed", "only PUT is served");
        }
        // path-style: /bucket/key
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"), StandardCharsets.UTF_8);
        String[] segments = path.substring(1).split("/", -1);
        // Keys with an empty, "." or ".." segment, such as a//b, are refused with 400 here, though
        // S3 stores them as plain key names; the bucket is never checked to exist either, where S3
        // answers 404 NoSuchBucket.
        for (String segment : segments) {
            if (segments.length < 2 || segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return sendError(exchange, 400, "InvalidURI", "/<bucket>/<key> expected");
            }
        }
        // Neither Content-MD5 nor a hex x-amz-content-sha256 is compared with the body, and chunk
        // signatures are skipped, whereas S3 refuses a body that does not match them with
        // BadDigest or XAmzContentSHA256Mismatch.
        byte[] body = exchange.getRequestBody().readAllBytes();
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha != null && sha.startsWith("STREAMING-")) {
            body = decodeChunked(body);
            String decodedLength = exchange.getRequestHeaders().getFirst("x-amz-decoded-content-length");
            if (body == null || (decodedLength != null && Long.parseLong(decodedLength) != body.length)) {
                return sendError(exchange, 400, "IncompleteBody", "aws-chunked body does not match its length");
            }
        }
        File object = new File(folder, path.substring(1));
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), body);
        exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
        exchange.sendResponseHeaders(200, -1);
        return 200;
    }

    /**
     * The data of an aws-chunked body: chunks "&lt;hex length&gt;;chunk-signature=...\r\n&lt;data&gt;\r\n"
     * up to one of length 0; null if the body does not follow that form.
     */
    private static byte[] decodeChunked(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int lineEnd = indexOfCrLf(body, pos);
            if (lineEnd < 0) {
                return null;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int semicolon = header.indexOf(';');
            int length;
            try {
                length = Integer.parseInt(semicolon < 0 ? header : header.substring(0, semicolon), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            pos = lineEnd + 2;
            if (length == 0) {
                return data.toByteArray();
            }
            if (pos + length + 2 > body.length) {
                return null;
            }
            data.write(body, pos, length);
            pos += length + 2;
        }
    }

    private static int indexOfCrLf(byte[] bytes, int from) {
        for (int i = from; i + 1 < bytes.length; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static String md5Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + message + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }
}
