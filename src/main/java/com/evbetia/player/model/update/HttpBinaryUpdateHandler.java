package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Downloads a file (media, feed) into the content cache. Downloads wait in a small shared queue;
 * until one starts the progress stays negative (queued). When the first download fails, a copy
 * cached by an earlier run is used.
 */
public class HttpBinaryUpdateHandler<M extends ModelElement<?>> extends UpdateHandlerBase<M> {

    /**
     * Called after each successful download (or on the cached copy after a failed first one).
     * isModified: the cached file changed; isInitial: the first load of this handler.
     */
    public interface IOnLoadSuccessHandler<M extends ModelElement<?>> {
        void onLoadSuccess(HttpBinaryUpdateHandler<M> updateHandler, boolean isModified, boolean isInitial) throws UpdateException;
    }

    private static final String FORCE_RELOAD_MARKER = "#__nvForceRedirectRefresh";
    private static final ScheduledExecutorService DOWNLOAD_EXECUTOR = createExecutor("Download", 3);
    /** Handlers with a download in progress. */
    private static final Set<HttpBinaryUpdateHandler<?>> RUNNING = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final String url;
    private final String cacheName;
    private final IHttpResponseValidator responseValidator;
    private final HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();
    private volatile IHttpConnHandler connHandler;
    private volatile IOnLoadSuccessHandler<M> onLoadSuccessHandler;
    private volatile boolean isLoaded;

    /**
     * @param isUpdateActive whether the periodic update runs from the start, before any
     *                       activateUpdate (a feed that is kept current); media files pass false
     */
    public HttpBinaryUpdateHandler(M model, String url, String cacheName, boolean isUpdateActive,
                                   IHttpResponseValidator responseValidator) {
        super(model, isUpdateActive);
        this.url = url;
        this.cacheName = cacheName;
        this.responseValidator = responseValidator;
    }

    /**
     * The cached file; it exists once the handler is loaded.
     */
    public File getCacheFile() {
        return getAppContext().getCacheManager().getCachedFile(cacheName);
    }

    public IHttpConnHandler getConnHandler() {
        return connHandler;
    }

    public void setConnHandler(IHttpConnHandler connHandler) {
        this.connHandler = connHandler;
    }

    /**
     * Same as setConnHandler.
     */
    public void setConnInitializer(IHttpConnHandler connHandler) {
        setConnHandler(connHandler);
    }

    public void setOnLoadSuccessHandler(IOnLoadSuccessHandler<M> onLoadSuccessHandler) {
        this.onLoadSuccessHandler = onLoadSuccessHandler;
    }

    @Override
    protected ScheduledExecutorService getUpdateExecutor() {
        return DOWNLOAD_EXECUTOR;
    }

    @Override
    public void performUpdate() {
        final boolean isInitial = !isLoaded;
        final File cacheFile = getCacheFile();
        final long fileTime = cacheFile.exists() ? cacheFile.lastModified() : 0;
        RUNNING.add(this);
        try {
            loader.loadData(this, isForceReload() ? url + FORCE_RELOAD_MARKER : url, cacheName,
                    connHandler, responseValidator);
        } catch (InterruptedException e) {
            return;
        } catch (Exception e) {
            if (!isTerminated() && !onLoadError(e)) {
                reportLoadError(e, isInitial);
            }
            return;
        } finally {
            RUNNING.remove(this);
        }
        onLoaded(cacheFile.lastModified() != fileTime, isInitial);
    }

    /**
     * Called when a download fails; returns true when it has handled the error, otherwise the
     * handler reports it (warning with a cached copy, failure without one).
     */
    protected boolean onLoadError(Exception e) {
        return false;
    }

    private void reportLoadError(Exception e, boolean isInitial) {
        String name = getModel().getDisplayName();
        if (isLoaded) {
            // the loaded file stays in use until a later update succeeds
            logWarning("update of " + name + " from " + url + " has failed", e);
        } else if (getAppContext().getCacheManager().isCached(cacheName)) {
            dispatchWarning("Download of " + name + " has failed, using cached copy", e);
            onLoaded(false, isInitial);
        } else {
            dispatchFailure("Download of " + name + " has failed", e);
        }
    }

    private void onLoaded(boolean isModified, boolean isInitial) {
        isLoaded = true;
        setLoadComplete(true);
        if (hasError()) {
            setErrorText(null);
        }
        IOnLoadSuccessHandler<M> handler = onLoadSuccessHandler;
        if (handler != null) {
            try {
                handler.onLoadSuccess(this, isModified, isInitial);
            } catch (UpdateException e) {
                dispatchFailure(e.getMessage(), e);
                return;
            }
        }
        if (isModified || isInitial) {
            dispatchUpdate(UPDATE_CONTENT);
        }
    }

    @Override
    public void markAccessed() {
        IContentCacheManager cacheManager = getAppContext().getCacheManager();
        if (cacheManager.isCached(cacheName)) {
            cacheManager.setAccessTimestamp(cacheName);
        }
    }

    /**
     * A cache file name for a URL: the MD5 of the URL in hex, plus the extension of its path when
     * it has a short one (players pick the decoder by it).
     */
    public static String createCacheName(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end < 0) {
            end = path.indexOf('#');
        }
        if (end >= 0) {
            path = path.substring(0, end);
        }
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot) : "";
        if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
            extension = "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.append(extension).toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Terminates every download still in progress, so none outlives the player that started it.
     */
    public static void terminateReferences() {
        for (HttpBinaryUpdateHandler<?> handler : RUNNING) {
            handler.terminate();
        }
        RUNNING.clear();
    }
}
