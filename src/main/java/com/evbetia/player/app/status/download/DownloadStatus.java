package com.evbetia.player.app.status.download;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.status.IStatus;

import java.util.Map;

/**
 * Last download status of the screen. The last complete one is kept in the content cache as
 * "status.download", so it is reported after a restart too.
 */
public class DownloadStatus implements IStatus {
    private static final String CACHE_KEY = "status.download";

    private volatile DownloadStatusSnapshot snapshot;

    /**
     * Only a complete status is written to the cache; the ones during a download are kept in memory.
     */
    public void saveDownloadStatus(DownloadStatusSnapshot snapshot) {
        this.snapshot = snapshot;
        if (snapshot.state == DownloadState.COMPLETE) {
            AppContext.getInstance().getCacheManager().store(CACHE_KEY, new Gson().toJson(snapshot));
        }
    }

    /**
     * Keeps the cached status through the next cache cleanup.
     */
    public void markAccessed() {
        IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
        if (cacheManager.isCached(CACHE_KEY)) {
            cacheManager.setAccessTimestamp(CACHE_KEY);
        }
    }

    @Override
    public Map<String, Object> getStatusMap() {
        DownloadStatusSnapshot current = snapshot;
        if (current == null) {
            String cached = AppContext.getInstance().getCacheManager().getCachedString(CACHE_KEY);
            if (cached == null) {
                return null;
            }
            current = snapshot = new Gson().fromJson(cached, DownloadStatusSnapshot.class);
        }
        return current.toMap();
    }

    @Override
    public String getStatusName() {
        return "downloadStatus";
    }
}
