/*
 * Exposes only a way to set a region's background colour.
 */
package com.evbetia.player.ui.view;

public interface IRegionView {
    void setBackgroundColor(int color);
}
