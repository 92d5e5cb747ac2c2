package com.evbetia.player.app.conf;

import com.evbetia.player.app.store.IPropertyStore;

/**
 * Environment of the build and its configuration: the preferences (also written by the remote
 * player configuration) and the selected server profile.
 */
public class EnvConf {

    private final IPropertyStore preferences;
    private final boolean debug;
    private final boolean brandless;
    private volatile EnvProfileConf profileConf;

    public EnvConf(IPropertyStore preferences, boolean debug, boolean brandless, EnvProfileConf profileConf) {
        this.preferences = preferences;
        this.debug = debug;
        this.brandless = brandless;
        this.profileConf = profileConf;
    }

    /**
     * true for a debuggable build.
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * true when the app is not published under the evbetia brand.
     */
    public boolean isBrandless() {
        return brandless;
    }

    public IPropertyStore getPreferences() {
        return preferences;
    }

    public String getString(String key, String defaultValue) {
        String value = preferences.getString(key);
        return value == null ? defaultValue : value;
    }

    public boolean getBool(String key, boolean defaultValue) {
        String value = preferences.getString(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public EnvProfileConf getProfileConf() {
        return profileConf;
    }

    public void setProfileConf(EnvProfileConf profileConf) {
        this.profileConf = profileConf;
    }
}
