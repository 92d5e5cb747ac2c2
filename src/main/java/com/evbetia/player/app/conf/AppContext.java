package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ILogger;

/**
 * App-wide access to the context, set once when the app starts (AndroidAppContext.init), and
 * switches for tests.
 */
public class AppContext {

    public static boolean TEST_FORCE_RELOAD_SCREEN = false;
    public static boolean TEST_FORCE_UPDATE_SCREEN = false;
    public static boolean TEST_IS_FIRST_LOAD = true;
    public static boolean TEST_FORCE_CACHED_RELOAD = false;
    public static int TEST_FORCE_UPDATE_INTERVAL = 10000;

    private static volatile IAppContext instance;

    public static IAppContext getInstance() {
        return instance;
    }

    public static ILogger logger() {
        return instance.getLogger();
    }

    static void setInstance(IAppContext appContext) {
        instance = appContext;
    }
}
