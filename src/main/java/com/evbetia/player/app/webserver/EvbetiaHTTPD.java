package com.evbetia.player.app.webserver;

import com.evbetia.player.app.conf.AppContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The player's HTTP server. Parameters come from the query or, for POST, from a form body:
 * <ul>
 * <li>{@code /event?name=E1[&name=E2...]} sends the named events to the player (this is what
 * another player's touch widget calls);</li>
 * <li>{@code /counter[?<counter param>=<int>]} adds the value to the counter and answers it;</li>
 * <li>{@code /} and {@code /status} answer a plain-text status.</li>
 * </ul>
 */
public class EvbetiaHTTPD extends NanoHTTPD {
    private static final String TAG = "EvbetiaHTTPD";

    private final EvbetiaHTTPDManager manager;

    public EvbetiaHTTPD(int port, EvbetiaHTTPDManager manager) {
        super(port);
        this.manager = manager;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (Method.POST.equals(session.getMethod())) {
            try {
                session.parseBody(new HashMap<>());
            } catch (IOException | ResponseException e) {
                return text(Response.Status.BAD_REQUEST, "invalid body: " + e.getMessage());
            }
        }
        Map<String, List<String>> params = session.getParameters();
        AppContext.logger().debug(TAG, session.getMethod() + " " + session.getUri() + " " + params);
        switch (session.getUri()) {
            case "/event":
                return serveEvent(params.get("name"));
            case "/counter":
                return serveCounter(params.get(manager.getCounterParam()));
            case "/":
            case "/status":
                return text(Response.Status.OK, manager.getStatus());
            default:
                return text(Response.Status.NOT_FOUND, "not found: " + session.getUri());
        }
    }

    private Response serveEvent(List<String> events) {
        if (events == null || events.isEmpty()) {
            return text(Response.Status.BAD_REQUEST, "missing parameter: name");
        }
        manager.sendEvents(events);
        return text(Response.Status.OK, "OK");
    }

    private Response serveCounter(List<String> values) {
        int counter = manager.getCounter();
        if (values != null) {
            for (String value : values) {
                try {
                    counter = manager.changeCounter(Integer.parseInt(value.trim()));
                } catch (NumberFormatException e) {
                    return text(Response.Status.BAD_REQUEST, "not an integer: " + value);
                }
            }
        }
        return text(Response.Status.OK, Integer.toString(counter));
    }

    private static Response text(Response.Status status, String message) {
        return newFixedLengthResponse(status, MIME_PLAINTEXT, message);
    }
}
