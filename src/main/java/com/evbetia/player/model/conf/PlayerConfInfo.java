package com.evbetia.player.model.conf;

/**
 * Identity of a player configuration: its key, label and modification time. A null key means no
 * configuration.
 */
public class PlayerConfInfo {
    private final String key;
    private final String label;
    private final Long modified;

    public PlayerConfInfo(String key, String label, Long modified) {
        this.key = key;
        this.label = label;
        this.modified = modified;
    }

    public PlayerConfInfo(String key) {
        this(key, null, null);
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public Long getModified() {
        return modified;
    }

    public String getInfoData() {
        return "'" + key + "' (" + (label != null ? label + ", " : "") + "modified " + modified + ")";
    }
}
