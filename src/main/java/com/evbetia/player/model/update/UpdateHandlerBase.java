package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.Cleanable;
import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * Load state, listeners and update cycle of one model element. An update runs performUpdate on a
 * background thread, at most one at a time: once on demand, and periodically every
 * getUpdateInterval() ms while the update is active. Listeners are notified on the UI thread.
 */
public class UpdateHandlerBase<M extends ModelElement<?>> extends Loggable implements IUpdateHandler<M> {

    /** Content was loaded or changed. */
    public static final int UPDATE_CONTENT = 258;
    /** Load progress or size changed. */
    public static final int UPDATE_PROGRESS = 4098;
    /** Error or info text changed, nothing else. */
    static final int UPDATE_STATUS = 4097;

    private static final ScheduledExecutorService UPDATE_EXECUTOR = createExecutor("ModelUpdate", 2);

    private final ModelElement<?> model;
    private final CopyOnWriteArrayList<IModelListener<M>> listeners = new CopyOnWriteArrayList<>();
    private volatile String errorText;
    private volatile String infoText;
    private volatile long loadProgress = -1;
    private volatile long loadSize = -1;
    private volatile boolean loadComplete;
    private volatile boolean downloadFailed;
    private volatile boolean retryDownloadsEnabled = true;
    private volatile boolean terminated;
    private volatile boolean updateActive;
    private volatile int updateInterval;
    private volatile long notModifiedSince;
    /** Elapsed realtime at the end of the last update, 0 before the first one ends. */
    private volatile long lastUpdateTime;
    private volatile boolean forceReload;
    private final AtomicBoolean isUpdating = new AtomicBoolean();
    private ScheduledFuture<?> updateCycle;

    public UpdateHandlerBase(ModelElement<?> model) {
        this(model, false);
    }

    protected UpdateHandlerBase(ModelElement<?> model, boolean isUpdateActive) {
        this.model = model;
        this.updateActive = isUpdateActive;
    }

    @SuppressWarnings("unchecked")
    public M getModel() {
        return (M) model;
    }

    public IAppContext getAppContext() {
        return model.getAppContext();
    }

    // ---- update cycle

    /**
     * The work of one update; runs on a background thread. Nothing to do here.
     */
    public void performUpdate() {
    }

    /**
     * immediate: one update after delayMs, then the cycle every interval. Otherwise only the
     * cycle, its first update after delayMs. The cycle runs while the update is active.
     */
    protected void startUpdate(boolean immediate, boolean force, int delayMs) {
        start(immediate, force, delayMs);
    }

    protected void startUpdate(boolean immediate, boolean force) {
        start(immediate, force, 0);
    }

    private void start(boolean immediate, boolean force, int delayMs) {
        if (isTerminated()) {
            return;
        }
        if (immediate) {
            getUpdateExecutor().schedule(() -> runGuarded(force), Math.max(delayMs, 0), TimeUnit.MILLISECONDS);
        }
        restartCycle(immediate ? delayMs + getUpdateInterval() : delayMs);
    }

    private synchronized void restartCycle(int delayMs) {
        stopCycle();
        int interval = getUpdateInterval();
        if (updateActive && !terminated && interval > 0) {
            updateCycle = getUpdateExecutor().scheduleAtFixedRate(() -> {
                if (updateActive) {
                    runGuarded(false);
                }
            }, Math.max(delayMs, 0), interval, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void stopCycle() {
        if (updateCycle != null) {
            updateCycle.cancel(false);
            updateCycle = null;
        }
    }

    private void runGuarded(boolean force) {
        if (isTerminated() || !isUpdating.compareAndSet(false, true)) {
            return;
        }
        try {
            forceReload = force;
            performUpdate();
        } catch (RuntimeException e) {
            logError("update of " + model.getDisplayName() + " failed", e);
        } finally {
            forceReload = false;
            lastUpdateTime = Math.max(TimeProvider.elapsedRealtime(), 1);
            isUpdating.set(false);
        }
    }

    /**
     * True while a forced update runs: it asks for the data without If-Modified-Since.
     */
    protected boolean isForceReload() {
        return forceReload;
    }

    protected ScheduledExecutorService getUpdateExecutor() {
        return UPDATE_EXECUTOR;
    }

    static ScheduledExecutorService createExecutor(final String name, int threads) {
        final AtomicInteger count = new AtomicInteger();
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(threads, r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * Loads now unless the data is already loaded without a failed download.
     */
    @Override
    public void runUpdate() {
        if (!isLoadComplete() || downloadFailed) {
            startUpdate(true, false, 0);
        }
    }

    /**
     * Starts the cycle; the first activation of a handler that has not updated yet loads at once.
     */
    @Override
    public void activateUpdate() {
        if (isTerminated()) {
            return;
        }
        boolean start;
        synchronized (this) {
            start = !updateActive || updateCycle == null;
            updateActive = true;
        }
        if (start) {
            boolean immediate = lastUpdateTime == 0;
            startUpdate(immediate, false, immediate ? 0 : getUpdateInterval());
        }
    }

    /**
     * Like activateUpdate, and loads at once when the last update is older than the interval.
     */
    @Override
    public void activateUpdateIfExpired() {
        if (isTerminated()) {
            return;
        }
        synchronized (this) {
            if (updateActive && updateCycle != null) {
                return;
            }
            updateActive = true;
        }
        int interval = getUpdateInterval();
        long since = TimeProvider.elapsedRealtime() - lastUpdateTime;
        boolean expired = lastUpdateTime == 0 || (interval > 0 && since >= interval);
        startUpdate(expired, false, expired ? 0 : (int) (interval - since));
    }

    @Override
    public synchronized void deactivateUpdate() {
        updateActive = false;
        stopCycle();
    }

    @Override
    public boolean isUpdateActive() {
        return updateActive;
    }

    @Override
    public synchronized void terminate() {
        terminated = true;
        updateActive = false;
        stopCycle();
    }

    @Override
    public boolean isTerminated() {
        return terminated;
    }

    @Override
    public int getUpdateInterval() {
        return updateInterval;
    }

    @Override
    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    /**
     * Sets a new interval and, while active, restarts the cycle with its first update after it.
     */
    @Override
    public void restartUpdateInterval(int millis) {
        setUpdateInterval(millis);
        if (updateActive) {
            startUpdate(false, false, millis);
        }
    }

    // ---- load state

    @Override
    public boolean isLoadComplete() {
        return loadComplete;
    }

    protected void setLoadComplete(boolean loadComplete) {
        this.loadComplete = loadComplete;
    }

    @Override
    public boolean isCompletelyLoaded() {
        return loadComplete && !downloadFailed;
    }

    @Override
    public long getLoadProgress() {
        return loadProgress;
    }

    public void setLoadProgress(long loadProgress) {
        this.loadProgress = loadProgress;
    }

    @Override
    public long getLoadSize() {
        return loadSize;
    }

    public void setLoadSize(long loadSize) {
        this.loadSize = loadSize;
    }

    /**
     * No handler here post-processes a download, so there is no label to show.
     */
    @Override
    public String getLoadPostProcessLabel() {
        return null;
    }

    public void setDownloadFailed(boolean downloadFailed) {
        this.downloadFailed = downloadFailed;
    }

    protected boolean isDownloadFailed() {
        return downloadFailed;
    }

    public void setRetryDownloadsEnabled(boolean retryDownloadsEnabled) {
        this.retryDownloadsEnabled = retryDownloadsEnabled;
    }

    /**
     * Modification time the data source reports for the data (ms), 0 when unknown. The loader
     * keeps the later of it and the server's Last-Modified as the cache timestamp.
     */
    public long getNotModifiedSince() {
        return notModifiedSince;
    }

    public void setNotModifiedSince(long notModifiedSince) {
        this.notModifiedSince = notModifiedSince;
    }

    /**
     * After a failed download that left an error, the element counts as not loaded again, so the
     * next runUpdate loads it. A failure served from an older cached copy stays loaded.
     */
    @Override
    public void resetFailedDownloads() {
        if (downloadFailed && retryDownloadsEnabled && hasError()) {
            errorText = null;
            loadComplete = false;
            loadProgress = -1;
        }
    }

    /**
     * Starts the download again after a failure; true when a retry was started.
     */
    @Override
    public boolean retryFailedDownloads() {
        if (!downloadFailed || !retryDownloadsEnabled || isTerminated()) {
            return false;
        }
        resetFailedDownloads();
        startUpdate(true, false, 0);
        return true;
    }

    /**
     * Nothing is cached for this handler.
     */
    @Override
    public void markAccessed() {
    }

    // ---- texts

    @Override
    public String getErrorText() {
        return errorText != null ? errorText : "";
    }

    @Override
    public boolean hasError() {
        return !StringUtils.isEmpty(errorText);
    }

    @Override
    public void setErrorText(String error) {
        this.errorText = error;
    }

    @Override
    public String getInfoText() {
        return infoText != null ? infoText : "";
    }

    @Override
    public boolean hasInfo() {
        return !StringUtils.isEmpty(infoText);
    }

    @Override
    public void setInfoText(String info) {
        this.infoText = info;
    }

    // ---- listeners and dispatch

    @Override
    public void addModelListener(IModelListener<M> listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeModelListener(IModelListener<M> listener) {
        listeners.remove(listener);
    }

    @Override
    public List<IModelListener<M>> cloneModelListeners() {
        return new ArrayList<>(listeners);
    }

    @Override
    public void addModelListeners(List<IModelListener<M>> listeners) {
        this.listeners.addAllAbsent(listeners);
    }

    @Override
    public void dispatchUpdate(int status, Runnable job) {
        dispatchUpdate(new ModelUpdateInfo<>(status, getModel()), job);
    }

    @Override
    public void dispatchUpdate(int status) {
        dispatchUpdate(status, null);
    }

    @Override
    public void dispatchUpdate(ModelUpdateInfo<M> status) {
        dispatchUpdate(status, null);
    }

    /**
     * Asynchronous listeners see the update first, on the calling thread; one that returns true
     * has handled it. Then on the UI thread the job runs, the other listeners get onUpdate, and a
     * Cleanable job is cleaned. A terminated handler still runs the job but notifies nobody.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void dispatchUpdate(final ModelUpdateInfo<M> status, final Runnable job) {
        final Set<IModelListener<M>> handled = Collections.newSetFromMap(new IdentityHashMap<>());
        if (!isTerminated()) {
            for (IModelListener<M> listener : listeners) {
                if (listener instanceof IAsyncModelListener && ((IAsyncModelListener<M>) listener).onBeforeUpdate(status)) {
                    handled.add(listener);
                }
            }
        }
        getAppContext().runOnUIThread(() -> {
            try {
                if (job != null) {
                    job.run();
                }
                if (!isTerminated()) {
                    for (IModelListener<M> listener : listeners) {
                        if (!handled.contains(listener)) {
                            listener.onUpdate(status);
                        }
                    }
                }
            } catch (RuntimeException e) {
                logError("error dispatching " + status, e);
            } finally {
                if (job instanceof Cleanable) {
                    ((Cleanable) job).clean();
                }
            }
        });
    }

    public void dispatchProgress(long progress) {
        loadProgress = progress;
        dispatchUpdate(UPDATE_PROGRESS);
    }

    /**
     * The message becomes the info text, which presenters show as a notification.
     */
    @Override
    public void dispatchWarning(String message, Throwable ex) {
        if (ex != null) {
            logWarning(message, ex);
        } else {
            logWarning(message);
        }
        setInfoText(describe(message, ex));
        dispatchUpdate(UPDATE_STATUS);
    }

    /**
     * The message becomes the error text, which presenters show in place of the content.
     */
    @Override
    public void dispatchFailure(String message, Throwable ex) {
        if (ex != null) {
            logError(message, ex);
        } else {
            logError(message);
        }
        setErrorText(describe(message, ex));
        dispatchUpdate(UPDATE_STATUS);
    }

    @Override
    public void dispatchNotification(String info) {
        setInfoText(info);
        dispatchUpdate(UPDATE_STATUS);
    }

    private static String describe(String message, Throwable ex) {
        String detail = ex != null ? ex.getMessage() : null;
        if (detail == null || (message != null && message.contains(detail))) {
            return message;
        }
        return message + ": " + detail;
    }
}
