package com.evbetia.player.ui.graphics;

/**
 * Platform-neutral pair of float coordinates (or width and height).
 */
public class PointF {
    public float x;
    public float y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
