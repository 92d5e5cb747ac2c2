package com.evbetia.player.model.update;

import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;

/**
 * Handler of an element whose data is loaded by another element's handler (the same file used
 * twice): the load state comes from the shared handler, while texts and listeners stay the
 * element's own, and each update of the shared handler is passed on to them.
 */
public class SharedUpdateHandlerDelegate<M extends ModelElement<?>> extends UpdateHandlerBase<M> {

    private final Object sharedId;
    private final IUpdateHandler<?> shared;
    private final Runnable detach;

    public <S> SharedUpdateHandlerDelegate(M model, Object sharedId, final IUpdateHandler<S> shared) {
        super(model);
        this.sharedId = sharedId;
        this.shared = shared;
        final IModelListener<S> forward = info -> dispatchUpdate(info.getUpdateType());
        shared.addModelListener(forward);
        detach = () -> shared.removeModelListener(forward);
    }

    /**
     * Identifies the shared download; elements with the same id load the same data.
     */
    public Object getSharedId() {
        return sharedId;
    }

    @Override
    public boolean isLoadComplete() {
        return shared.isLoadComplete();
    }

    @Override
    public boolean isCompletelyLoaded() {
        return shared.isCompletelyLoaded();
    }

    @Override
    public long getLoadProgress() {
        return shared.getLoadProgress();
    }

    @Override
    public long getLoadSize() {
        return shared.getLoadSize();
    }

    @Override
    public String getErrorText() {
        return super.hasError() ? super.getErrorText() : shared.getErrorText();
    }

    @Override
    public boolean hasError() {
        return super.hasError() || shared.hasError();
    }

    @Override
    public void resetFailedDownloads() {
        shared.resetFailedDownloads();
    }

    @Override
    public boolean retryFailedDownloads() {
        return shared.retryFailedDownloads();
    }

    @Override
    public void runUpdate() {
        shared.runUpdate();
    }

    @Override
    public void markAccessed() {
        shared.markAccessed();
    }

    /**
     * The shared handler keeps running for its other users.
     */
    @Override
    public synchronized void terminate() {
        detach.run();
        super.terminate();
    }
}
