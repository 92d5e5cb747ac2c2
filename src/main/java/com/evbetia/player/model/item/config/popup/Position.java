package com.evbetia.player.model.item.config.popup;

import com.google.gson.annotations.Expose;

/**
 * Popup rectangle. With units "percent" the values are percentages of the screen size.
 */
public class Position {
    @Expose
    public String units;
    @Expose
    public float left;
    @Expose
    public float top;
    @Expose
    public float width;
    @Expose
    public float height;

    @Override
    public String toString() {
        return "Position(units=" + units + ", left=" + left + ", top=" + top + ", width=" + width + ", height=" + height + ")";
    }
}
