package com.evbetia.player.model.widget.base;

/**
 * Scale of a model's coordinates and sizes on the display.
 */
public class ScaleTransform {
    private final float scaleX;
    private final float scaleY;

    protected ScaleTransform(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public boolean hasScale() {
        return scaleX != 1.0F || scaleY != 1.0F;
    }

    public float sx(float x) {
        return x * scaleX;
    }

    public float sy(float y) {
        return y * scaleY;
    }

    public int syRound(int y) {
        return Math.round(y * scaleY);
    }

    /**
     * The same scale on both axes.
     */
    public static class UniformScaleTransform extends ScaleTransform {
        public UniformScaleTransform(float scale) {
            super(scale, scale);
        }
    }
}
