package com.evbetia.player.app.event.twt;

import com.evbetia.player.app.conf.AppContext;

/**
 * Holds the TWT user name handed over by a launcher.
 */
public class TWTEventsHandler {

    private static final TWTEventsHandler INSTANCE = new TWTEventsHandler();

    private volatile String twtUserName;

    public static TWTEventsHandler getInstance() {
        return INSTANCE;
    }

    public void setTWTUserName(String userName) {
        AppContext.logger().info(this, "TWT user name = " + userName);
        twtUserName = userName;
    }
}
