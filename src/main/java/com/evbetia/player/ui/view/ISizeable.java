package com.evbetia.player.ui.view;

/**
 * A presenter whose content is laid out for a given size in pixels.
 */
public interface ISizeable {
    void setSize(int width, int height);
}
