/*
 * Views are added one by one and cleared together; the background is a plain colour or a rounded
 * one, optionally with a stroke.
 */
package com.evbetia.player.ui.view;

/**
 * A view holding other views.
 */
public interface IContainerView extends IView {

    void addView(IView view);

    void removeAllViews();

    void setBackgroundColor(int color);

    void setRoundedBackgroundColor(int color, int radius);

    void setRoundedBackgroundColor(int color, int radius, int strokeWidth, int strokeColor);
}
