package com.evbetia.player.ui.widget.base;

/**
 * A widget whose touches are counted for reports.
 */
public interface IClicksReporter {

    /**
     * Touches counted so far.
     */
    int getClickCount();
}
