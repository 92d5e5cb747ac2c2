package com.evbetia.player.model.base;

import com.evbetia.player.model.ModelUpdateInfo;

/**
 * Receives the updates of a model on the UI thread.
 */
public interface IModelListener<M> {
    void onUpdate(ModelUpdateInfo<? extends M> info);
}
