package com.evbetia.player.model.update;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;

import java.util.List;

/**
 * Load state, update cycle and listener dispatch of a model element. ModelElement implements it
 * by delegating to its handler.
 * <p>dispatchUpdate runs on the UI thread: the job first, then the listeners; a job that is also
 * a {@link com.evbetia.player.util.Cleanable} has clean() called last.
 */
public interface IUpdateHandler<Model> {

    boolean isLoadComplete();

    void resetFailedDownloads();

    boolean retryFailedDownloads();

    /**
     * Loaded, and the last download did not fail.
     */
    boolean isCompletelyLoaded();

    /**
     * Bytes loaded so far, negative while the load waits to start.
     */
    long getLoadProgress();

    String getLoadPostProcessLabel();

    /**
     * Expected size in bytes, -1 when unknown.
     */
    long getLoadSize();

    String getErrorText();

    boolean hasError();

    String getInfoText();

    boolean hasInfo();

    void setErrorText(String error);

    void setInfoText(String info);

    void addModelListener(IModelListener<Model> listener);

    void removeModelListener(IModelListener<Model> listener);

    List<IModelListener<Model>> cloneModelListeners();

    void addModelListeners(List<IModelListener<Model>> listeners);

    void markAccessed();

    void terminate();

    void activateUpdate();

    void activateUpdateIfExpired();

    void deactivateUpdate();

    void runUpdate();

    boolean isUpdateActive();

    boolean isTerminated();

    /**
     * Period of the update cycle in ms; 0 or less means no periodic update.
     */
    int getUpdateInterval();

    void setUpdateInterval(int updateInterval);

    void restartUpdateInterval(int millis);

    void dispatchUpdate(int status, Runnable job);

    void dispatchUpdate(int status);

    void dispatchUpdate(ModelUpdateInfo<Model> status, Runnable job);

    void dispatchUpdate(ModelUpdateInfo<Model> status);

    void dispatchWarning(String message, Throwable ex);

    void dispatchFailure(String message, Throwable ex);

    void dispatchNotification(String info);

    /**
     * Failed-download handling over the children of a container element.
     */
    class ListDownloadRetry {

        public void resetFailedDownloads(List<? extends ModelElement<?>> elements) {
            for (ModelElement<?> element : elements) {
                element.resetFailedDownloads();
            }
        }

        /**
         * Retries every child; true when at least one retry was started.
         */
        public boolean retryFailedDownloads(List<? extends ModelElement<?>> elements) {
            boolean retried = false;
            for (ModelElement<?> element : elements) {
                if (element.retryFailedDownloads()) {
                    retried = true;
                }
            }
            return retried;
        }

        public boolean isLoadChildrenComplete(List<? extends ModelElement<?>> elements) {
            for (ModelElement<?> element : elements) {
                if (!element.isCompletelyLoaded()) {
                    return false;
                }
            }
            return true;
        }
    }
}
