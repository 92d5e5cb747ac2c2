package com.evbetia.player.model.item.config;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.item.config.popup.PopupConfig;

/**
 * Display settings of a playlist item, read from its "config" object.
 */
public class PlaylistItemConfig {
    @Expose
    public PopupConfig popupConfig;

    @Override
    public String toString() {
        return "PlaylistItemConfig(popupConfig=" + popupConfig + ")";
    }
}
