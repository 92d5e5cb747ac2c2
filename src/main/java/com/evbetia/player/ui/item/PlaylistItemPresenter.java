package com.evbetia.player.ui.item;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.WebPopupData;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.time.TimeProvider;

/**
 * Base of the playlist item presenters; an item is shown by the screen presenter that created it.
 * A touch on a playing item with a touch popup opens the popup.
 */
public abstract class PlaylistItemPresenter<M extends PlaylistItem<M>> extends ModelPresenterBase<M> {

    /**
     * The events of one touch all reach the view; within this time they open one popup.
     */
    private static final long TOUCH_REPEAT_MS = 1000;

    protected final ScreenPresenter screenPresenter;
    private long lastTouchTime = -TOUCH_REPEAT_MS;

    public PlaylistItemPresenter(ScreenPresenter screenPresenter) {
        this.screenPresenter = screenPresenter;
    }

    @Override
    protected IContainerView createPresenterView(IView parentView) {
        IContainerView view = super.createPresenterView(parentView);
        view.addOnClickListener(e -> onTouch());
        return view;
    }

    private boolean onTouch() {
        WebPopupData popup = isStarted() ? getModel().getTouchPopup() : null;
        if (popup == null) {
            return false;
        }
        long now = TimeProvider.elapsedRealtime();
        if (now - lastTouchTime >= TOUCH_REPEAT_MS) {
            lastTouchTime = now;
            Platform.UI.showWebPopup(getView(), popup);
        }
        return true;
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
