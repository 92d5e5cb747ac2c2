package com.evbetia.player.model.item.config.popup;

import com.google.gson.annotations.Expose;

/**
 * Background behind a popup: an RGB color and its opacity (0..1).
 */
public class BackgroundFill {
    @Expose
    public int color;
    @Expose
    public float alpha;

    @Override
    public String toString() {
        return "BackgroundFill(color=" + Integer.toHexString(color) + ", alpha=" + alpha + ")";
    }
}
