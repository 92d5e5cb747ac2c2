package com.evbetia.player.app.service;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.update.Http;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the services that talk JSON to the content server. Requests run on a background thread;
 * results and errors reach the listeners on the UI thread.
 */
public abstract class AbstractHttpService {

    /**
     * Handle of one asynchronous request, handed to the listeners with its outcome.
     */
    public static class AsyncRequestToken {
    }

    /**
     * Listeners of one kind of result. A listener may remove itself while being called.
     */
    public static class ListenerList<L> implements Iterable<L> {
        private final List<L> listeners = new CopyOnWriteArrayList<>();

        public void addListener(L listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(L listener) {
            listeners.remove(listener);
        }

        @Override
        public Iterator<L> iterator() {
            return listeners.iterator();
        }
    }

    protected static final Gson GSON = new Gson();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected final IAppContext appContext;

    protected AbstractHttpService(IAppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Runs the request off the UI thread and passes its result, or its failure, to each listener on
     * the UI thread.
     */
    protected <T> AsyncRequestToken runAsync(Callable<T> request, Iterable<IServiceResultListener<T>> listeners) {
        AsyncRequestToken token = new AsyncRequestToken();
        EXECUTOR.execute(() -> {
            try {
                T result = request.call();
                appContext.runOnUIThread(() -> {
                    for (IServiceResultListener<T> listener : listeners) {
                        listener.onResult(token, result);
                    }
                });
            } catch (Exception ex) {
                appContext.getLogger().warn(this, "request failed: " + ex);
                appContext.runOnUIThread(() -> {
                    for (IServiceResultListener<T> listener : listeners) {
                        listener.onError(token, ex, ex.getMessage());
                    }
                });
            }
        });
        return token;
    }

    /**
     * Sends a GET, or a POST when body is given, and returns the JSON answer. A null url means no
     * server is set. An error status throws with the server's {"error": "..."} text when it sent one.
     */
    protected JsonElement requestJson(String url, JsonElement body, String authToken) throws IOException {
        if (url == null) {
            throw new IOException("No server configured");
        }
        HttpURLConnection conn = Http.openConnection(new URL(url));
        try {
            conn.setConnectTimeout(appContext.getConnectionTimeout());
            conn.setReadTimeout(appContext.getReadTimeout());
            conn.setRequestProperty("User-Agent", appContext.getUserAgentString());
            conn.setRequestProperty("Accept", "application/json");
            if (authToken != null) {
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
            }
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (Writer writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
                    GSON.toJson(body, writer);
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            if (code >= 300) {
                throw new IOException(errorMessage(code, text));
            }
            return GSON.fromJson(text, JsonElement.class);
        } finally {
            conn.disconnect();
        }
    }

    private static String errorMessage(int code, String text) {
        try {
            JsonObject json = GSON.fromJson(text, JsonObject.class);
            if (json != null && json.has("error")) {
                return json.get("error").getAsString();
            }
        } catch (RuntimeException notJson) {
            // an error page that is not JSON: report the status
        }
        return "Server error " + code;
    }
}
