package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Hooks on each HTTP connection a loader opens: request headers before connecting, response
 * headers once the status is known.
 */
public interface IHttpConnHandler {

    void initConnection(HttpURLConnection conn) throws IOException;

    boolean onResponse(HttpURLConnection conn) throws IOException;
}
