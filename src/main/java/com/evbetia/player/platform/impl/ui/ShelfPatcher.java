package com.evbetia.player.platform.impl.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Layout workaround for shelf devices, whose screens do not lay out full-size overlays during
 * transitions. No such device is known to this build, so the patch never applies; the background
 * layout it would use covers the parent's current size from its top left corner.
 */
class ShelfPatcher {

    static boolean isPatchRequired(ViewGroup parent) {
        return false;
    }

    static FrameLayout.LayoutParams setupBackgroundLayout(ViewGroup parent, View background) {
        return new FrameLayout.LayoutParams(parent.getWidth(), parent.getHeight());
    }
}
