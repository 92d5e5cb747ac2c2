package com.evbetia.player.ui.view;

/**
 * Load progress of one model, shown over its presenter view.
 */
public interface ILoadingView {

    /**
     * @param dataSize     expected size in bytes, 0 or less when unknown
     * @param loadProgress bytes loaded, negative while waiting to start
     */
    void setProgress(String name, long dataSize, long loadProgress);

    void removeFromParent();
}
