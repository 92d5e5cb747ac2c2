package com.evbetia.player.app.services.webserver;

import android.content.Context;

/**
 * Starts and stops the embedded web server (EvbetiaWebServerService) for the UI.
 */
public interface IEvbetiaWebServerServiceClient {

    void startWebServerService(Context context, WebServerParams params);

    void stopWebServerService(Context context);

    /**
     * Stops the server and starts it again with the given parameters when the web server is
     * enabled.
     */
    void restartWebServer(Context context, WebServerParams params);
}
