/*
 * Counting listener: it tallies screen starts, completed playlist rounds and started items,
 * ignores the starting and completing events, and exposes the three totals through getters.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

public class PlayListener implements IPlayListener {

    /**
     * Plain int counters with no synchronization; they start at zero and only grow by one per
     * matching callback.
     */
    int screenCount;
    int mainPlaylistRoundCount;
    int mainPlaylistItemCount;

    @Override
    public void onScreenStart(ScreenPlayerPresenter screenPlayerPresenter) {
        screenCount++;
    }

    @Override
    public void onPlayListRoundComplete(ScreenPresenter screenPresenter) {
        mainPlaylistRoundCount++;
    }

    @Override
    public void onItemStarted(ScreenPlayerPresenter screenPlayerPresenter, ScreenPresenter screenPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> presenter) {
        // Counts every onItemStarted call, whichever screen or presenter it comes with.
        mainPlaylistItemCount++;
    }

    @Override
    public void onItemStarting(ScreenPlayerPresenter screenPlayerPresenter, ScreenPresenter screenPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> presenter) {
    }

    @Override
    public void onItemCompleting(ScreenPlayerPresenter screenPlayerPresenter, ScreenPresenter screenPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> presenter) {

    }

    public int getScreenCount() {
        return screenCount;
    }

    public int getMainPlaylistRoundCount() {
        return mainPlaylistRoundCount;
    }

    public int getMainPlaylistItemCount() {
        return mainPlaylistItemCount;
    }
}
