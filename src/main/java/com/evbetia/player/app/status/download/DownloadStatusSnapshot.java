/*
 * Records one moment of a screen download for the status report. The constructor fixes the start
 * time and state, the setters record the loading end and the retry start, and addElement tallies
 * each model element's outcome and byte counts. toMap gives the ordered map that DownloadStatus
 * reports.
 */
package com.evbetia.player.app.status.download;

import com.evbetia.player.model.base.ModelElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Download state of a screen at one moment. Times are wall-clock ms; -1 means not set. The
 * screen's models add their elements through addElement.
 */
public class DownloadStatusSnapshot {
    private final long downloadStart;
    /**
     * Package-visible so DownloadStatus can check for COMPLETE before caching.
     */
    final DownloadState state;
    private long loadingEnd = -1;
    private long retryStart = -1;
    private int elementCount;
    private int completeCount;
    private int errorCount;
    private long loadSize;
    private long loadProgress;

    public DownloadStatusSnapshot(long downloadStart, DownloadState state) {
        this.downloadStart = downloadStart;
        this.state = state;
    }

    public void setLoadingEnd(long loadingEnd) {
        this.loadingEnd = loadingEnd;
    }

    public void setRetryStart(long retryStart) {
        this.retryStart = retryStart;
    }

    /**
     * Counts one downloading element; unknown sizes and progress (-1) add nothing.
     */
    public void addElement(ModelElement<?> element) {
        elementCount++;
        // An element with an error counts only as an error, even if loaded, so complete plus
        // errors stays below elements while some are still loading.
        if (element.hasError()) {
            errorCount++;
        } else if (element.isLoadComplete()) {
            completeCount++;
        }
        // Example: sizes 100, -1 and 50 sum to 150.
        loadSize += Math.max(0, element.getLoadSize());
        loadProgress += Math.max(0, element.getLoadProgress());
    }

    Map<String, Object> toMap() {
        // LinkedHashMap keeps the report keys in this order.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("state", state.name());
        map.put("downloadStart", downloadStart);
        map.put("loadingEnd", loadingEnd);
        map.put("retryStart", retryStart);
        map.put("elements", elementCount);
        map.put("complete", completeCount);
        map.put("errors", errorCount);
        map.put("loadSize", loadSize);
        map.put("loadProgress", loadProgress);
        return map;
    }
}
