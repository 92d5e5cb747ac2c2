package com.evbetia.player.model.conf;

import java.util.Map;

/**
 * A parsed player configuration: its identity and the settings it sets, as preference key to value.
 */
public class PlayerConfVO {
    private String key;
    private String label;
    private Long modified;
    private Map<String, String> settings;

    public PlayerConfInfo getConfInfo() {
        return new PlayerConfInfo(key, label, modified);
    }

    public Map<String, String> getSettings() {
        return settings;
    }
}
