/*
 * Performs a blocking GET and copies the response body into a caller's stream. Error statuses
 * become exceptions that carry the server's error text. fetchString collects the body and decodes
 * it as UTF-8. Inside fetch, setup, status check and body copy happen in that order, and the
 * connection is disconnected on every exit.
 */
package com.evbetia.player.model.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Plain HTTP GETs outside the content cache.
 */
public class Http {

    public static HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Writes the body of a GET to out. A status of 400 or above throws an IOException whose cause
     * is an HttpResultException with the error body.
     */
    public static void fetch(URL url, OutputStream out, int timeoutMs) throws IOException {
        HttpURLConnection conn = openConnection(url);
        try {
            // The same limit bounds connecting and each wait for data, not the whole transfer.
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(true);
            // If the TLS socket factory cannot be built, the request is never sent.
            if (conn instanceof HttpsURLConnection) {
                try {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(new TLSSocketFactory());
                } catch (GeneralSecurityException e) {
                    throw new IOException("can not set up TLS", e);
                }
            }
            int status = conn.getResponseCode();
            // 400 is the first error status: 404 takes this branch, while 200 falls through to the
            // body copy.
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream err = conn.getErrorStream();
                String body = "";
                // getErrorStream can return null, and the cause then holds an empty body.
                if (err != null) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    try (InputStream in = err) {
                        copy(in, buf);
                    }
                    body = buf.toString("UTF-8");
                }
                throw new IOException("HTTP error: " + status,
                        new HttpResultException(status, "error " + status + " fetching " + url, body));
            }
            // out is flushed but not closed; the caller keeps ownership of it.
            try (InputStream in = conn.getInputStream()) {
                copy(in, out);
            }
            out.flush();
        } finally {
            conn.disconnect();
        }
    }

    public static String fetchString(URL url, int timeoutMs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fetch(url, out, timeoutMs);
        // Decoding the whole buffer at once keeps multi-byte characters intact even when they
        // straddle 8192-byte copy chunks.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int read;
        // read returns -1 at end of stream, which ends the loop.
        while ((read = in.read(buf)) > 0) {
            out.write(buf, 0, read);
        }
    }
}
