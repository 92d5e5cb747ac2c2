package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;

/**
 * Keeps a model's text data (JSON) in the content cache: each update is a conditional GET of the
 * data URL. New content goes to onLoadSuccess. When the first load fails, the cached copy from an
 * earlier run is used instead.
 */
public class HttpUpdateHandler<M extends ModelElement<?>> extends UpdateHandlerBase<M> {

    /** URL fragment that makes the loader skip If-Modified-Since. */
    private static final String FORCE_RELOAD_MARKER = "#__nvForceRedirectRefresh";

    private final String url;
    private final String cacheName;
    private final HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();
    private volatile IHttpResponseValidator responseValidator;
    private volatile String lastContent;

    public HttpUpdateHandler(M model, String url, String cacheName) {
        super(model);
        this.url = url;
        this.cacheName = cacheName;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The URL actually requested.
     */
    public String getDataUrl() {
        return url;
    }

    public String getCacheName() {
        return cacheName;
    }

    public IContentCacheManager getCacheManager() {
        return getAppContext().getCacheManager();
    }

    public IHttpResponseValidator getResponseValidator() {
        return responseValidator;
    }

    public void setResponseValidator(IHttpResponseValidator responseValidator) {
        this.responseValidator = responseValidator;
    }

    /**
     * The content the next download is compared with.
     */
    public void setLastContent(String content) {
        this.lastContent = content;
    }

    /**
     * The next download counts as new content even if unchanged.
     */
    public void resetLastContent() {
        this.lastContent = null;
    }

    @Override
    public void performUpdate() {
        String name = getModel().getDisplayName();
        String content;
        try {
            content = loadData();
        } catch (InterruptedException e) {
            return;
        } catch (Exception e) {
            if (isTerminated()) {
                return;
            }
            if (lastContent != null) {
                dispatchWarning("Update of " + name + " has failed", e);
                return;
            }
            content = getCacheManager().getCachedString(cacheName);
            if (content == null) {
                dispatchFailure("Error loading " + name, e);
                return;
            }
            dispatchWarning("Error loading " + name + ", using cached data", e);
        }
        setLoadComplete(true);
        if (hasError()) {
            setErrorText(null);
            dispatchUpdate(UPDATE_STATUS);
        }
        try {
            if (onDownloadSuccess(content)) {
                onLoadSuccess(content);
            }
        } catch (UpdateException e) {
            // processed again with the next download, so the error stays until it is mended
            resetLastContent();
            dispatchFailure(e.getMessage(), e);
        } catch (RuntimeException e) {
            resetLastContent();
            dispatchFailure("Error processing " + name, e);
        }
    }

    protected String loadData() throws Exception {
        return loadData(null, getResponseValidator());
    }

    /**
     * Downloads the data URL into the cache and returns the cached content.
     */
    protected String loadData(IHttpConnHandler connHandler, IHttpResponseValidator responseValidator) throws Exception {
        String dataUrl = isForceReload() ? getDataUrl() + FORCE_RELOAD_MARKER : getDataUrl();
        loader.loadData(this, dataUrl, cacheName, connHandler, responseValidator);
        return getCacheManager().getCachedString(cacheName);
    }

    /**
     * Records a download; true when its content differs from the last content, which it then
     * becomes, so that onLoadSuccess follows.
     */
    protected boolean onDownloadSuccess(String content) {
        if (content == null || content.equals(lastContent)) {
            return false;
        }
        lastContent = content;
        return true;
    }

    protected void onLoadSuccess(String content) throws UpdateException {
        dispatchUpdate(UPDATE_CONTENT);
    }

    @Override
    public void markAccessed() {
        IContentCacheManager cacheManager = getCacheManager();
        if (cacheManager.isCached(cacheName)) {
            cacheManager.setAccessTimestamp(cacheName);
        }
    }
}
