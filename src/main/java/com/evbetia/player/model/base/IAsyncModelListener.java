package com.evbetia.player.model.base;

import com.evbetia.player.model.ModelUpdateInfo;

/**
 * A model listener that is also called on the dispatching thread, before onUpdate is posted to the
 * UI thread. Returning true from onBeforeUpdate means the update was handled, and onUpdate is not
 * posted for it.
 */
public interface IAsyncModelListener<T> extends IModelListener<T> {
    boolean onBeforeUpdate(ModelUpdateInfo<? extends T> info);
}
