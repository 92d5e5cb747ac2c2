package com.evbetia.player.app.conf;

/**
 * Runtime state kept across a restart of the app, in the runtime store.
 */
public class AppRuntimeProperties {

    /**
     * Set: the next start of the entry screen goes straight to the player.
     */
    private static final AppPropertyStoreHelper.AppBoolProperty FAST_RESTART = new AppPropertyStoreHelper.AppBoolProperty(IAndroidAppContext::getRuntimeStore, "fastRestart", AppRuntimeProperties.class.getSimpleName() + ".FAST_RESTART");

    private final IAndroidAppContext appContext;

    public AppRuntimeProperties(IAndroidAppContext appContext) {
        this.appContext = appContext;
    }

    public void setFastRestart() {
        FAST_RESTART.set(appContext, true);
    }

    public boolean isFastRestart() {
        return FAST_RESTART.get(appContext);
    }

    /**
     * @return whether a fast restart was set
     */
    public boolean clearFastRestart() {
        return FAST_RESTART.clear(appContext);
    }
}
