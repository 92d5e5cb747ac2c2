package com.evbetia.player.model.update;

import com.evbetia.player.model.base.ModelElement;

/**
 * Handler of an element that loads nothing itself: it counts as loaded and only holds the texts
 * and listeners and dispatches updates.
 */
public class NotifyUpdateHandler<Model extends ModelElement<?>> extends UpdateHandlerBase<Model> {

    public NotifyUpdateHandler(ModelElement<?> owner) {
        super(owner);
        setLoadComplete(true);
    }

    /**
     * There is nothing to load, so no update is scheduled.
     */
    @Override
    protected void startUpdate(boolean immediate, boolean force, int delayMs) {
    }
}
