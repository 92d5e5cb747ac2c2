package com.evbetia.collector.client;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;

/**
 * Sends the player's reports to the report collector over HTTP: play-count files and monitor
 * updates. Each request is a POST with the query parameters playerId and time (the player's
 * current time in ms, 0 while unknown).
 */
public class ReportCollectorClient {

    public interface CurrentTime {
        long getCurrentTime();
    }

    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String playerId;
    private final CurrentTime currentTime;

    public ReportCollectorClient(String playerId, CurrentTime currentTime) {
        this.playerId = playerId;
        this.currentTime = currentTime;
    }

    /**
     * Posts each file as text/plain, with its name as the query parameter name, and deletes it
     * once the collector accepted it (2xx). The first failure throws; the files left are sent by
     * a later call.
     *
     * @return the number of files sent
     */
    public int uploadMediaReportData(String url, Iterator<File> files) throws IOException {
        if (url == null) {
            throw new IOException("no media report URL");
        }
        int sent = 0;
        while (files.hasNext()) {
            File file = files.next();
            post(url, "&name=" + URLEncoder.encode(file.getName(), "UTF-8"), "text/plain; charset=UTF-8",
                    file.length(), out -> FileUtils.copyFile(file, out));
            if (!file.delete()) {
                throw new IOException("can't delete sent report file " + file);
            }
            sent++;
        }
        return sent;
    }

    /**
     * Posts one monitor update, a JSON object.
     */
    public void sendMonitorUpdate(String url, String json) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        post(url, "", "application/json; charset=UTF-8", body.length, out -> out.write(body));
    }

    private interface BodyWriter {
        void write(OutputStream out) throws IOException;
    }

    private void post(String url, String moreQuery, String contentType, long length, BodyWriter body)
            throws IOException {
        String query = "playerId=" + URLEncoder.encode(playerId, "UTF-8")
                + "&time=" + currentTime.getCurrentTime() + moreQuery;
        HttpURLConnection conn = (HttpURLConnection) new URL(
                url + (url.contains("?") ? "&" : "?") + query).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(length);
            try (OutputStream out = conn.getOutputStream()) {
                body.write(out);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("report collector answered HTTP " + code + " for " + url);
            }
        } finally {
            conn.disconnect();
        }
    }
}
