package com.evbetia.player.model;

import com.evbetia.player.model.update.UpdateHandlerBase;

import java.net.HttpURLConnection;

import org.apache.commons.lang3.StringUtils;

/**
 * Content-change signalling on the screen request. The player sends the change id it last saw; the
 * server answers with its current one. When that id changes after the first response, the screen
 * player model dispatches a content change (258) to its listeners.
 */
public class ContentChangeDispatcher {
    public static final String HEADER_CONTENT_CHANGE = "X-Content-Change-Id";

    private final ScreenPlayerModel player;
    private volatile String changeId;

    public ContentChangeDispatcher(ScreenPlayerModel player) {
        this.player = player;
    }

    public void addScreenHeaders(HttpURLConnection conn) {
        String id = changeId;
        if (id != null) {
            conn.setRequestProperty(HEADER_CONTENT_CHANGE, id);
        }
    }

    public void processScreenHeaders(HttpURLConnection conn) {
        String id = conn.getHeaderField(HEADER_CONTENT_CHANGE);
        if (StringUtils.isEmpty(id)) {
            return;
        }
        String old = changeId;
        changeId = id;
        if (old != null && !old.equals(id)) {
            player.dispatchUpdate(UpdateHandlerBase.UPDATE_CONTENT);
        }
    }
}
