package com.evbetia.player.model.item.config.popup;

import com.google.gson.annotations.Expose;

/**
 * Where and how an item is shown as a popup over the screen.
 */
public class PopupConfig {
    @Expose
    public Position position;
    @Expose
    public BackgroundFill backgroundFill;
    /**
     * fadeIn, zoomIn, slideUp, slideDown, slideLeft or slideRight; anything else shows no animation
     */
    @Expose
    public String animationType;

    @Override
    public String toString() {
        return "PopupConfig(position=" + position + ", backgroundFill=" + backgroundFill + ", animationType=" + animationType + ")";
    }
}
