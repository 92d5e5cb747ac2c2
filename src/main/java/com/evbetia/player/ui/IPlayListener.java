/*
 * Callbacks through which playback progress is reported at three levels: a screen starting, a
 * playlist round completing, and an item starting, started or completing. Item callbacks carry the
 * screen player, the screen and the item presenter together.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

/**
 * screen changing (ScreenPresenter)
 *    round complete (PlayList)
 *        item complete (PlaylistItem)
 */
public interface IPlayListener {

    void onScreenStart(ScreenPlayerPresenter screenPlayerPresenter);

    void onPlayListRoundComplete(ScreenPresenter screenPresenter);

    void onItemStarted(ScreenPlayerPresenter screenPlayerPresenter, ScreenPresenter screenPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter);

    void onItemStarting(ScreenPlayerPresenter screenPlayerPresenter, ScreenPresenter screenPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter);

    void onItemCompleting(ScreenPlayerPresenter screenPlayerPresenter, ScreenPresenter screenPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter);
}
