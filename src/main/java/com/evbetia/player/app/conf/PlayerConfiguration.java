package com.evbetia.player.app.conf;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.model.conf.PlayerConfVO;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.powerportalz.android.player.R;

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
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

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
     * Writes the settings into the preferences, each in the type that the settings screen keeps it
     * in (a switch as a boolean, a colour as an int, the others as text), and records the
     * configuration as applied.
     *
     * @return true when at least one setting changed its value
     */
    public boolean apply(PlayerConfVO conf) throws IOException, XmlPullParserException {
        AndroidPropertyStore preferences = (AndroidPropertyStore) appContext.getEnvConf().getPreferences();
        boolean changed = false;
        if (conf.getSettings() != null) {
            Map<String, String> types = getSettingTypes(((IAndroidAppContext) appContext).getContext());
            for (Map.Entry<String, String> setting : conf.getSettings().entrySet()) {
                String key = setting.getKey();
                String value = setting.getValue();
                String type = value == null ? "" : StringUtils.defaultString(types.get(key));
                if (type.endsWith("ColorPreference")) {
                    // "#rrggbb", "0x..." or a number, kept as the int that the colour picker keeps
                    value = String.valueOf(Long.decode(value.trim()).intValue());
                }
                if (!StringUtils.equals(preferences.getString(key), value)) {
                    if (type.endsWith("SwitchPreference")) {
                        preferences.putBoolean(key, Boolean.parseBoolean(value.trim()));
                    } else if (type.endsWith("ColorPreference")) {
                        preferences.putInt(key, Integer.parseInt(value));
                    } else {
                        preferences.putString(key, value);
                    }
                    changed = true;
                }
            }
        }
        PlayerConfInfo confInfo = conf.getConfInfo();
        preferences.putString(PREF_LABEL, confInfo.getLabel());
        setCurConfInfo(confInfo);
        return changed;
    }

    /**
     * The keys of the settings screen, each with the name of its preference's element.
     */
    private static Map<String, String> getSettingTypes(Context context) throws IOException, XmlPullParserException {
        Map<String, String> types = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.settings);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getAttributeValue(ANDROID_NS, "key") != null) {
                int keyRes = parser.getAttributeResourceValue(ANDROID_NS, "key", 0);
                types.put(keyRes != 0 ? context.getString(keyRes) : parser.getAttributeValue(ANDROID_NS, "key"), parser.getName());
            }
        }
        parser.close();
        return types;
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
