package com.evbetia.player.app.service.content;

import org.apache.commons.lang3.StringUtils;

/**
 * One screen of the signed-in user's screen list, as the server sends it: {"key": ..., "name": ...}.
 */
public class ScreenEntity {

    public String key;
    public String name;

    /**
     * The screen's name, or the key label when the screen has no name.
     */
    public String getLabel() {
        return StringUtils.isBlank(name) ? getKeyLabel(key) : name;
    }

    /**
     * Label for a screen known only by its key; empty for no key.
     */
    public static String getKeyLabel(String key) {
        return StringUtils.isBlank(key) ? "" : "Key: " + key;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
