package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.ui.ScreenPresenter;

/**
 * Shows an error text in place of an item. It uses no ErrorItem member, so it can stand in for
 * an item of any type that could not be presented.
 */
public class ErrorItemPresenter extends PlaylistItemPresenter<ErrorItem> {

    private final String message;

    public ErrorItemPresenter(ScreenPresenter screenPresenter) {
        this(screenPresenter, null);
    }

    public ErrorItemPresenter(ScreenPresenter screenPresenter, String message) {
        super(screenPresenter);
        this.message = message;
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends ErrorItem> modelUpdate) {
        // Without a message the model's own error text is shown by the base presenter.
        if (message != null)
            setViewError(message);
    }
}
