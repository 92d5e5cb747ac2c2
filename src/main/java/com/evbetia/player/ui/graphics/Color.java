package com.evbetia.player.ui.graphics;

/**
 * Platform-neutral colour helpers; colours are ARGB ints.
 */
public class Color {

    /**
     * Combines an RGB value with an alpha of 0..1, e.g. (0xFFEFEF, 0.8f) gives 0xCCFFEFEF.
     */
    public static int getColor(int rgb, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }
}
