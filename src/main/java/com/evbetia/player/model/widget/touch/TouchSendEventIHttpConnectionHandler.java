package com.evbetia.player.model.widget.touch;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Connection of an event sent to another player: every touch sends it again, so the request is
 * never conditional or answered from a cache.
 */
public class TouchSendEventIHttpConnectionHandler implements IHttpConnHandler {
    private final TouchSendEventModel event;

    public TouchSendEventIHttpConnectionHandler(TouchSendEventModel event) {
        this.event = event;
    }

    @Override
    public void initConnection(HttpURLConnection conn) throws IOException {
        conn.setUseCaches(false);
        conn.setIfModifiedSince(0);
    }

    @Override
    public boolean onResponse(HttpURLConnection conn) throws IOException {
        AppContext.logger().debug(this, "event " + event.eventName + " sent to " + conn.getURL().getHost() + ": " + conn.getResponseCode());
        return false;
    }
}
