package com.evbetia.player.app.status.download;

/**
 * Stage of a screen content download.
 */
public enum DownloadState {
    DOWNLOADING,
    RETRYING,
    COMPLETE
}
