package com.evbetia.player.app;

import com.evbetia.player.app.conf.AppContext;

/**
 * Runtime debug trace of UI actions (transitions), written to the log while view tracing is on.
 */
public class RtDebug {

    public static boolean isActive(Object owner) {
        return AppContext.logger().isViewTraceEnabled();
    }

    public static void setAction(Object owner, String msg) {
        AppContext.logger().trace(owner, "rt action: " + msg);
    }
}
