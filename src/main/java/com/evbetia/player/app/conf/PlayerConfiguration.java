package com.evbetia.player.app.conf;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.model.conf.PlayerConfVO;

import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Remote player configuration. The identity of the applied configuration is kept in the player
 * store; its settings are written into the preferences, together with its label as "conf.label".
 * The downloaded data is cached as "playerconf.&lt;confKey&gt;".
 */
public class PlayerConfiguration {
    private static final String STORE_KEY = "playerconf.key";
    private static final String STORE_LABEL = "playerconf.label";
    private static final String STORE_MODIFIED = "playerconf.modified";
    private static final String PREF_LABEL = "conf.label";

    private final IAppContext appContext;

    public PlayerConfiguration(IAppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * A configuration counts as changed when its key or modification time differs from the
     * applied one.
     */
    public boolean isChanged(PlayerConfInfo confInfo) {
        PlayerConfInfo cur = getCurConfInfo();
        return !StringUtils.equals(confInfo.getKey(), cur.getKey())
                || ObjectUtils.notEqual(confInfo.getModified(), cur.getModified());
    }

    /**
     * Parses {"playerConf": {"key", "label", "modified", "settings": {preference key: value}}}.
     */
    public PlayerConfVO parseResponse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        return new Gson().fromJson(root.get("playerConf"), PlayerConfVO.class);
    }

    /**
     * Writes the settings into the preferences and records the configuration as applied.
     *
     * @return true when at least one setting changed its value
     */
    public boolean apply(PlayerConfVO conf) {
        IPropertyStore preferences = appContext.getEnvConf().getPreferences();
        boolean changed = false;
        if (conf.getSettings() != null) {
            for (Map.Entry<String, String> setting : conf.getSettings().entrySet()) {
                if (!StringUtils.equals(preferences.getString(setting.getKey()), setting.getValue())) {
                    preferences.putString(setting.getKey(), setting.getValue());
                    changed = true;
                }
            }
        }
        PlayerConfInfo confInfo = conf.getConfInfo();
        preferences.putString(PREF_LABEL, confInfo.getLabel());
        setCurConfInfo(confInfo);
        return changed;
    }

    public PlayerConfInfo getCurConfInfo() {
        IPropertyStore store = appContext.getPlayerStore();
        String modified = store.getString(STORE_MODIFIED);
        return new PlayerConfInfo(store.getString(STORE_KEY), store.getString(STORE_LABEL),
                StringUtils.isEmpty(modified) ? null : Long.valueOf(modified));
    }

    public void setCurConfInfo(PlayerConfInfo confInfo) {
        IPropertyStore store = appContext.getPlayerStore();
        store.putString(STORE_KEY, confInfo.getKey());
        store.putString(STORE_LABEL, confInfo.getLabel());
        store.putString(STORE_MODIFIED, confInfo.getModified() != null ? confInfo.getModified().toString() : null);
    }
}
