/*
 * Base for model elements that hand loading state, error and info text, update scheduling,
 * listeners and dispatch over to a replaceable IUpdateHandler. Getters tolerate a missing handler
 * and return defaults: load complete is true, progress and size are -1, and texts are empty.
 * Setters and dispatch calls go through getSetterHandler, which creates a NotifyUpdateHandler on
 * demand. setUpdateHandler swaps handlers, carrying over the error and info text, listeners, and
 * accessed and terminated state before terminating the old one. The class also records the order
 * given by init or preload.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.ScaleTransform;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class ModelElement<Model extends ModelElement<? extends Model>> extends Loggable implements Cloneable, IUpdateHandler<Model> {

    /**
     * Shared uniform scale of 1.0 that getModelScale returns unless a subclass overrides it.
     */
    public static ScaleTransform defaultModelScale = new ScaleTransform.UniformScaleTransform(1.0F);

    /**
     * Written only under the lock in setUpdateHandler, but read without a lock; the getters copy
     * it into a local so each call uses one reference.
     */
    private volatile IUpdateHandler<Model> updateHandler;
    /**
     * Remembered so that a handler installed later is terminated at once.
     */
    private boolean isTerminated = false;
    private volatile boolean isInitialized = false;
    /**
     * Default of Integer.MAX_VALUE/2, which is 1073741823, until init or preload sets a real
     * order.
     */
    private volatile int order = Integer.MAX_VALUE/2;
    /**
     * Subclasses such as ScreenModel set this once all their children have finished loading.
     */
    protected volatile boolean isLoadingChildrenFinished = false;
    /**
     * Remembered so that a handler installed later is marked accessed too.
     */
    boolean isAccessed = false;
    protected final IAppContext appContext;


    public ModelElement() {
        // The no-argument constructor binds to the AppContext singleton; getAppContext falls back
        // to the same singleton if this field is null.
        this.appContext = AppContext.getInstance();
    }

    public ModelElement(IAppContext appContext) {
        this.appContext = appContext;
    }

    public void setNotifyUpdateHandler() {
        setUpdateHandler(new NotifyUpdateHandler<Model>(this));
    }

    public synchronized void setUpdateHandler(IUpdateHandler<Model> updateHandler) {
        final IUpdateHandler<Model> old = getUpdateHandler();
        // Passing the current handler again does nothing. Passing null terminates the old handler
        // and leaves the getters on their defaults.
        if (updateHandler != old) {
            if (updateHandler != null && old != null) {
                // Error and info text are copied only when the new handler has none of its own,
                // and the old listeners are appended to the new handler's.
                if (old.hasError() && !updateHandler.hasError()) {
                    updateHandler.setErrorText(old.getErrorText());
                }
                if (old.hasInfo() && !updateHandler.hasInfo()) {
                    updateHandler.setInfoText(old.getInfoText());
                }
                updateHandler.addModelListeners(old.cloneModelListeners());
            }
            if (updateHandler != null) {
                // Replays earlier markAccessed and terminate calls on the new handler.
                if (isAccessed) updateHandler.markAccessed();
                if (isTerminated) updateHandler.terminate();
            }
            // The new handler is published before the old one is terminated.
            this.updateHandler = updateHandler;
            if (old != null) {
                old.terminate();
            }
        }
    }

    public IUpdateHandler<Model> getUpdateHandler() {
        return updateHandler;
    }

    @Override
    public String toString() {
        // Full reflective output appears only when view tracing is enabled; otherwise the default
        // form is followed by the display name.
        if (AppContext.logger().isViewTraceEnabled()) {
            return ToStringBuilder.reflectionToString(this);
        } else {
            return super.toString() + "[" + getDisplayName() + "]";
        }
    }


    @Override
    public Object clone() {
        try {
            // Object.clone makes a shallow copy, so the clone shares the handler and app context
            // with the original; the class is Cloneable, so the wrapped exception is not expected.
            return super.clone();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean isLoadComplete() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null ? handler.isLoadComplete() : true;
    }

    @Override
    public void resetFailedDownloads() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        if (handler != null) handler.resetFailedDownloads();
    }

    @Override
    public boolean retryFailedDownloads() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null ? handler.retryFailedDownloads() : false;
    }

    public boolean isCompletelyLoaded() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null ? handler.isCompletelyLoaded() : true;
    }

    public long getLoadProgress() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null ? handler.getLoadProgress() : -1;
    }

    public String getLoadPostProcessLabel() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null ? handler.getLoadPostProcessLabel() : null;
    }

    @Override
    public long getLoadSize() {
        // Load size and data size are the same value: the handler's load size, or -1 without a
        // handler.
        return getDataSize();
    }

    public long getDataSize() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null ? handler.getLoadSize() : -1;
    }


    @Override
    public String getErrorText() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null ? handler.getErrorText() : "";
    }

    @Override
    public boolean hasError() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null ? handler.hasError() : false;
    }

    @Override
    public String getInfoText() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null ? handler.getInfoText() : "";
    }


    @Override
    public boolean hasInfo() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null ? handler.hasInfo() : false;
    }

    public synchronized void terminate() {
        if (updateHandler != null) updateHandler.terminate();
        // The flag is set even without a handler, so setUpdateHandler later terminates whatever
        // handler is installed.
        isTerminated = true;
    }

    public void close() {
        terminate();
    }



    @Override
    public void activateUpdate() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        if (handler != null) handler.activateUpdate();
    }

    @Override
    public void activateUpdateIfExpired() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        if (handler != null) handler.activateUpdateIfExpired();
    }

    @Override
    public void deactivateUpdate() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        if (handler != null) handler.deactivateUpdate();
    }


    public boolean isInitialized() {
        return isInitialized;
    }

    public void init(int order) {
        if (isLogDebug()) logDebug("init(" + order + ") " + getDisplayName());
        // Only init marks the element initialised; preload records the order without doing so.
        isInitialized = true;
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    protected void setOrder(int order) {
        this.order = order;
    }

    @Override
    public void runUpdate() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        if (handler != null) handler.runUpdate();
    }


    public void preload(int order) {
        if (isLogDebug()) logDebug("preload(" + order + ") " + getDisplayName());
        this.order = order;
    }

    public void addModelListener(IModelListener<Model> listener) {
        final IUpdateHandler<Model> handler = getUpdateHandler();
        // Without a handler the listener is dropped, whereas addModelListeners creates a handler
        // first and keeps them.
        if (handler != null) handler.addModelListener(listener);
    }


    public void removeModelListener(IModelListener<Model> listener) {
        final IUpdateHandler<Model> handler = getUpdateHandler();
        if (handler != null) handler.removeModelListener(listener);
    }

    public List<IModelListener<Model>> cloneModelListeners() {
        final IUpdateHandler<Model> handler = getUpdateHandler();
        if (handler != null) return handler.cloneModelListeners();
        return Collections.emptyList();
    }

    public void addModelListeners(List<IModelListener<Model>> listeners) {
        getSetterHandler().addModelListeners(listeners);
    }


    public synchronized IUpdateHandler<Model> getSetterHandler() {
        // Creates a NotifyUpdateHandler on first use and logs a warning, adding the display name
        // only in debug mode. The lock keeps two threads from each creating one, and it is
        // re-entered by setUpdateHandler.
        if (updateHandler != null) {
            return updateHandler;
        } else {
            if (!isLogDebug()) {
                logWarning("no handler is set, creating notification handler");
            } else {
                logWarning("no handler is set, creating notification handler " + getDisplayName());
            }
            setUpdateHandler(new NotifyUpdateHandler<Model>(this));
            return updateHandler;
        }
    }

    @Override
    public synchronized void setErrorText(String error) {
        getSetterHandler().setErrorText(error);
    }

    @Override
    public synchronized void setInfoText(String info) {
        getSetterHandler().setInfoText(info);
    }

    public synchronized boolean isUpdateActive() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null ? handler.isUpdateActive() : false;
    }

    @Override
    public boolean isTerminated() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        // The handler's state wins when one exists; otherwise the local flag is read under the
        // lock because it is not volatile.
        if (handler != null) {
            return handler.isTerminated();
        } else {
            synchronized (this) {
                return isTerminated;
            }
        }
    }


    public int getUpdateInterval() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null ? handler.getUpdateInterval() : -1;
    }


    public void setUpdateInterval(int updateInterval) {
        getSetterHandler().setUpdateInterval(updateInterval);
    }


    public void restartUpdateInterval(int millis) {
        getSetterHandler().restartUpdateInterval(millis);
    }


    public void dispatchUpdate(int status, Runnable job) {
        getSetterHandler().dispatchUpdate(status, job);
    }


    public void dispatchUpdate(int status) {
        getSetterHandler().dispatchUpdate(status);
    }


    @Override
    public void dispatchWarning(String message, Throwable ex) {
        getSetterHandler().dispatchWarning(message, ex);
    }

    public void dispatchFailure(String message, Throwable ex) {
        getSetterHandler().dispatchFailure(message, ex);
    }


    @Override
    public void dispatchUpdate(ModelUpdateInfo<Model> status, Runnable job) {
        getSetterHandler().dispatchUpdate(status, job);
    }


    @Override
    public void dispatchUpdate(ModelUpdateInfo<Model> status) {
        getSetterHandler().dispatchUpdate(status);
    }


    @Override
    public void dispatchNotification(String info) {
        getSetterHandler().dispatchNotification(info);
    }

    public void dispatchNotificationIfEnabled(String info) {
        // With no app context the notification is always sent; otherwise the shared store's notify
        // flag decides.
        if (appContext == null || isNotifyOn()) dispatchNotification(info);
    }

    public boolean isNotifyOn() {
        return getAppContext().getSharedStore().isNotifyOn();
    }

    public IAppContext getAppContext() {
        if (appContext != null) {
            return appContext;
        } else {
            return AppContext.getInstance();
        }
    }

    public String getDisplayName() {
        // Removes every occurrence of Widget, Model or Item from the simple class name:
        // "ScreenModel" gives "Screen" and "PlaylistItemModel" gives "Playlist".
        return this.getClass().getSimpleName().replaceAll("(Widget|Model|Item)", "");
    }

    public boolean isLoadingElementsFinished() {
        // In this base version an element also counts as finished when it has failed.
        return isLoadComplete() || hasError();
    }


    public void getLoadingElements(List<ModelLoadInfo> list) {
        // An element adds itself only if it has a handler to report progress from.
        if (getUpdateHandler() != null) list.add(new ModelLoadInfo(this));
    }

    public synchronized void markAccessed(){
        IUpdateHandler<Model> handler = getUpdateHandler();
        if (handler != null) handler.markAccessed();
        // The flag lets a handler installed later be marked accessed as well.
        isAccessed=true;
    }


    public ScaleTransform getModelScale() {
        return defaultModelScale;
    }

    /**
     * Does nothing by default; ScreenModel overrides it to collect status from its playlists.
     */
    public void getDownloadStatus(DownloadStatusSnapshot status) {};
}
