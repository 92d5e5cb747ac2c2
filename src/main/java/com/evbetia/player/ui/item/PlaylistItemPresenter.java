package com.evbetia.player.ui.item;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.ScreenPresenter;

/**
 * Base of the playlist item presenters; an item is shown by the screen presenter that created it.
 */
public abstract class PlaylistItemPresenter<M extends PlaylistItem<M>> extends ModelPresenterBase<M> {

    protected final ScreenPresenter screenPresenter;

    public PlaylistItemPresenter(ScreenPresenter screenPresenter) {
        this.screenPresenter = screenPresenter;
    }

    /**
     * Plays are counted for reports when the item collects statistics.
     */
    public boolean isPlayReportEnabled() {
        return getModel() != null && getModel().collectStatistics;
    }

    /**
     * Items have no transition duration of their own.
     */
    @Override
    public long getTransitionDuration() {
        return -1;
    }
}
