package com.evbetia.player.app.conf;

import android.os.Build;

import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.NetworkUtil;

import java.util.UUID;

/**
 * Identity of this player: an id made once on first use (player store), a name (a setting, which the
 * settings screen and the remote player configuration write; the device model until one is set)
 * and the brand of the app.
 */
public class PlayerInfo {

    private static final String KEY_PLAYER_ID = "playerId";
    private static final String KEY_PLAYER_NAME = "playerName";
    private static final String KEY_LICENSE_PREFIX = "licenseKey.";

    private final IPropertyStore playerStore;
    private final IPropertyStore preferences;
    private final SharedStore sharedStore;
    private final String playerBrand;

    public PlayerInfo(IPropertyStore playerStore, IPropertyStore preferences, SharedStore sharedStore, String playerBrand) {
        this.playerStore = playerStore;
        this.preferences = preferences;
        this.sharedStore = sharedStore;
        this.playerBrand = playerBrand;
    }

    public synchronized String getPlayerId() {
        String playerId = playerStore.getString(KEY_PLAYER_ID);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            playerStore.putString(KEY_PLAYER_ID, playerId);
        }
        return playerId;
    }

    public String getPlayerName() {
        String name = preferences.getString(KEY_PLAYER_NAME);
        return name == null || name.trim().isEmpty() ? Build.MODEL : name;
    }

    public void setPlayerName(String name) {
        preferences.putString(KEY_PLAYER_NAME, name);
    }

    /**
     * "ip:port" of the player's web server.
     */
    public String getAddressInfo() {
        return NetworkUtil.instance().getLocalIpAddress().first + ":" + sharedStore.getPrefWebServerPort();
    }

    /**
     * The license key stored for a screen, null when there is none.
     */
    public String getLicenseKey(String screenKey) {
        return playerStore.getString(KEY_LICENSE_PREFIX + screenKey);
    }

    public String getPlayerBrand() {
        return playerBrand;
    }
}
