/*
 * Wraps an Android ViewGroup so platform-neutral code can add or clear children and set a plain or
 * rounded background. Children are unwrapped to their native views before they are added, and
 * backgrounds are set directly on the wrapped view.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;

import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

/**
 * Bridge for {@link android.view.ViewGroup}. Its views are bridges too, since children are added
 * through their native views.
 */
public class ContainerViewBridge extends ViewBridge implements IContainerView {

    public ContainerViewBridge(ViewGroup viewGroup) {
        super(viewGroup);
    }

    public ViewGroup getViewGroup() {
        return (ViewGroup) view;
    }

    @Override
    public void addView(IView child) {
        // The child must be a ViewBridge: the cast unwraps its native view, and any other IView
        // implementation throws ClassCastException here.
        getViewGroup().addView(((ViewBridge) child).getView());
    }

    @Override
    public void removeAllViews() {
        getViewGroup().removeAllViews();
    }

    @Override
    public void setBackgroundColor(int color) {
        view.setBackgroundColor(color);
    }

    @Override
    public void setRoundedBackgroundColor(int color, int radius) {
        // A stroke width of 0 skips the stroke branch below, so this gives a rounded fill with no
        // border.
        setRoundedBackgroundColor(color, radius, 0, 0);
    }

    @Override
    public void setRoundedBackgroundColor(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(radius);
        // A width of 0 or less draws no border. For example (0xFF000000, 8, 2, 0xFFFFFFFF) gives a
        // black fill with 8 px corners and a 2 px white border.
        if (strokeWidth > 0) {
            background.setStroke(strokeWidth, strokeColor);
        }
        // Replaces any earlier background, including a colour set by setBackgroundColor.
        view.setBackground(background);
    }
}
