package com.evbetia.player.app.conf;

/**
 * Imports the offline playlist in embed mode.
 */
public interface OfflineSupport {
    void loadOfflinePlaylist(IAppContext appContext) throws Exception;
}
