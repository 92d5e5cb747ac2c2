package com.evbetia.player.app.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvConf;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The player's settings, in the preferences file the settings screen writes: preference keys
 * (written through its PreferenceManager, strings for list and text entries) and property-store
 * keys (written through its AndroidPropertyStore, typed).
 */
public class SharedStore {

    public static final int PREF_MANAGE_CONSOLE_DEFPORT = 8088;

    private static final int WEB_SERVER_DEFAULT_PORT = 8080;
    private static final long START_ON_INACTIVITY_DEFAULT_SEC = 300;
    private static final String USB_PERMISSION_DEVICES = "usbPermissionDevices";

    private final AndroidPropertyStore store;

    public SharedStore(Context context) {
        store = new AndroidPropertyStore(context, AndroidAppContext.getSharedPreferencesName(context));
    }

    public EnvConf getEnvConf() {
        return AppContext.getInstance().getEnvConf();
    }

    // ---- screen and content parameters

    public String getScreenKey() {
        return store.getString("screenKey", "");
    }

    public void setScreenKey(String screenKey) {
        store.putString("screenKey", screenKey);
    }

    public String getContentParamsKey() {
        return store.getString("contentParamsKey", "");
    }

    public void setContentParamsKey(String key) {
        store.putString("contentParamsKey", key);
    }

    public String getContentParamsName() {
        return store.getString("contentParamsName", "");
    }

    public void setContentParamsName(String name) {
        store.putString("contentParamsName", name);
    }

    /**
     * Whether the start screen offers the parameters key (shown only once a name is set).
     */
    public boolean isContentParamsVisible() {
        return store.getBoolean("contentParamsVisible", true);
    }

    // ---- start screen and display

    public boolean isAutoStart() {
        return store.getBoolean("autoStart", false);
    }

    public void setAutoStart(boolean autoStart) {
        store.putBoolean("autoStart", autoStart);
    }

    public boolean isForceNotifications() {
        return store.getBoolean("forceNotifications", false);
    }

    public void setForceNotifications(boolean force) {
        store.putBoolean("forceNotifications", force);
    }

    public boolean isDismissStartScreen() {
        return store.getBoolean("dismissStartScreen", false);
    }

    public boolean isDebug() {
        return getEnvConf().isDebug();
    }

    /**
     * Whether this build offers embed mode at all.
     */
    public boolean isEmbedModeEnabled() {
        return getEnvConf().getBool("embedMode.enabled", false);
    }

    /**
     * Whether notifications (errors, status messages) are shown on screen.
     */
    public boolean isNotifyOn() {
        return store.getBoolean("showNotifications", false) || isForceNotifications();
    }

    /**
     * Screen background colour (ARGB int), null when not set.
     */
    public Integer getScreenColor() {
        return store.contains("screenColor") ? store.getInt("screenColor", 0) : null;
    }

    // ---- restart on inactivity

    public boolean isStartOnInactivity() {
        return store.getBoolean("startOnInactivity", false);
    }

    /**
     * Inactivity before the viewer is restarted, in ms; the preference holds seconds.
     */
    public long getStartOnInactivityInterval() {
        return parseLong(store.getString("startOnInactivityInterval", null), START_ON_INACTIVITY_DEFAULT_SEC) * 1000;
    }

    // ---- playback and loading

    public boolean isStartFromCache() {
        return store.getBoolean("startFromCache", false);
    }

    public boolean isWorkingOffline() {
        return store.getBoolean("workingOffline", false);
    }

    public boolean isEmbedModeOn() {
        return isEmbedModeEnabled() && store.getBoolean("embedModeOn", false);
    }

    public boolean isScreenSyncRandomStart() {
        return store.getBoolean("screenSyncRandomStart", false);
    }

    public ConnectivityTimespan getConnectivityTimespan() {
        return new ConnectivityTimespan(store.getString("connectivityTimespan", null));
    }

    public boolean isRetryFailedDownloads() {
        return store.getBoolean("retryFailedDownloads", true);
    }

    public boolean isStartOnSlideReady() {
        return store.getBoolean("startOnSlideReady", false);
    }

    public boolean isResumePlaylist() {
        return store.getBoolean("resumePlaylist", false);
    }

    public boolean isClockSyncMode() {
        return store.getBoolean("playSyncEnable", false);
    }

    /**
     * Whether the first load waits for the sync clock.
     */
    public boolean isClockSyncWait() {
        return store.getBoolean("playSyncWait", false);
    }

    // ---- paths

    /**
     * Folder of the local configuration, relative to the external storage root, with a trailing
     * '/'.
     */
    public String getLocalConfigPath() {
        return store.getString("localConfigPath", "/evbetia/");
    }

    // ---- upgrade

    /**
     * "off", "latest" or a version.
     */
    public String getUpgradeVersion() {
        return store.getString("upgradeVersion", "off");
    }

    /**
     * Base URL of the upgrade files on the configured server (ends with '/'), null without a
     * server.
     */
    public String getStaticUpgradeServer() {
        return AppContext.getInstance().getServerUrl("PlayerBackend/upgrade/");
    }

    public String getStaticUpgradeVersionsFile() {
        String server = getStaticUpgradeServer();
        return server != null ? server + "versions.json" : null;
    }

    public String getStaticUpgradeVersionsSupportFile() {
        String server = getStaticUpgradeServer();
        return server != null ? server + "versions-support.json" : null;
    }

    // ---- web server

    public int getPrefWebServerPort() {
        return store.getInt("webServerDefaultPort", WEB_SERVER_DEFAULT_PORT);
    }

    public boolean getPrefWebServerEnabled() {
        return store.getBoolean("webServerDefaultEnabled", false);
    }

    public int getPrefWebServerCounter() {
        return store.getInt("webServerDefaultCounter", 10);
    }

    public String getPrefWebServerCounterGoParam() {
        return store.getString("webServerCounterGoParam", "go");
    }

    public String getPrefWebServerCounterStopParam() {
        return store.getString("webServerCounterStopParam", "stop");
    }

    public String getPrefWebServerCounterParam() {
        return store.getString("webServerCounterParam", "counter");
    }

    public boolean getPrefWebServerUseLocalPropertiesDefaultEnabled() {
        return store.getBoolean("webServerUseLocalPropertiesDefaultEnabled", false);
    }

    // ---- thermometer events

    public boolean getPrefThermometerEventsEnabled() {
        return store.getBoolean("thermometerEventsIntegrationDefaultEnabled", false);
    }

    public String getPrefThermometerEventsPrefix() {
        return store.getString("thermometerEventsPrefix", "thermometer");
    }

    /**
     * Temperature (°C) from which a reading counts as fever.
     */
    public float getPrefThermometerEventsFeverThreshold() {
        return store.getFloat("feverThermometerThreshold", 37.5f);
    }

    /**
     * Lowest temperature (°C) taken as a reading of a person.
     */
    public float getPrefThermometerEventsReadingThreshold() {
        return store.getFloat("readingThermometerThreshold", 34.0f);
    }

    /**
     * Pause between thermometer events, in seconds.
     */
    public int getPrefThermometerEventsPause() {
        return store.getInt("thermometerEventsPause", 5);
    }

    // ---- web view and properties

    public boolean getPrefWebViewTrustAllSSL() {
        return store.getBoolean("webviewTrustAllSSL", false);
    }

    public boolean getPrefUseLocalProperties() {
        return store.getBoolean("useLocalProperties", false);
    }

    public boolean getPrefResetNextItemCountdown() {
        return store.getBoolean("resetNextItemCountdown", false);
    }

    // ---- serial events (USB); defaults: the Prolific adapter the serial manager adds

    public int getPrefSerialEventsVendorId() {
        return store.getInt("prefSerialEventsVendorId", 0x67B);
    }

    public int getPrefSerialEventsProductId() {
        return store.getInt("prefSerialEventsProductId", 0x23D3);
    }

    public boolean isUsbDevicePermissionGranted(int vendorId, int productId) {
        return store.getPreferences().getStringSet(USB_PERMISSION_DEVICES, new HashSet<>())
                .contains(vendorId + ":" + productId);
    }

    public void saveUsbDevicePermissionDevice(int vendorId, int productId) {
        SharedPreferences preferences = store.getPreferences();
        Set<String> devices = new HashSet<>(preferences.getStringSet(USB_PERMISSION_DEVICES, new HashSet<>()));
        devices.add(vendorId + ":" + productId);
        preferences.edit().putStringSet(USB_PERMISSION_DEVICES, devices).apply();
    }

    private static long parseLong(String value, long defValue) {
        try {
            return value != null ? Long.parseLong(value.trim()) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Daily window in which the player connects for updates, "HH:mm-HH:mm" (the end may be
     * before the start, spanning midnight); anything else means always.
     */
    public static class ConnectivityTimespan {
        private static final Pattern WINDOW = Pattern.compile("(\\d{1,2}):(\\d{2})\\s*-\\s*(\\d{1,2}):(\\d{2})");

        private final String value;
        private final int fromMinute;
        private final int toMinute;

        ConnectivityTimespan(String value) {
            Matcher matcher = WINDOW.matcher(value != null ? value.trim() : "");
            if (matcher.matches()) {
                this.value = value.trim();
                fromMinute = Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2));
                toMinute = Integer.parseInt(matcher.group(3)) * 60 + Integer.parseInt(matcher.group(4));
            } else {
                this.value = "always";
                fromMinute = 0;
                toMinute = 24 * 60;
            }
        }

        public String getStringValue() {
            return value;
        }

        /**
         * Whether the local time of day is in the window now (start included, end excluded).
         */
        public boolean isActive() {
            Calendar calendar = Calendar.getInstance();
            int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            if (fromMinute <= toMinute) {
                return minute >= fromMinute && minute < toMinute;
            }
            return minute >= fromMinute || minute < toMinute;
        }
    }
}
