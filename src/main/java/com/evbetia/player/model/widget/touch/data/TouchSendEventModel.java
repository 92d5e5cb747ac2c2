package com.evbetia.player.model.widget.touch.data;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;

/**
 * Event a touch sends to other players, through their web server's /event path.
 */
public class TouchSendEventModel {
    @Expose
    public String eventName;
    @Expose
    public String playerIp;
    @Expose
    public Collection<String> playerIps;
    /**
     * Web server port of the players, null for this player's own.
     */
    @Expose
    public Integer port;

    public Collection<String> getPlayerIps() {
        return playerIps;
    }

    public String getPlayerIp() {
        return playerIp;
    }

    public String getPlayerFullUrl(String ip) {
        int serverPort = port != null ? port : AppContext.getInstance().getSharedStore().getPrefWebServerPort();
        try {
            return "http://" + ip + ":" + serverPort + "/event?name=" + URLEncoder.encode(eventName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
