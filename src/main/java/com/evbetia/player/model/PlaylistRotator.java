/*
 * Builds one rotation across all the playlists of a screen and forwards navigation and trigger
 * calls to a PlaylistItemRotator. The constructor flattens every playlist's items, in playlist
 * order, into one list and records each playlist key's position. Rotation therefore ignores
 * playlist boundaries, while the playlist of the current item can still be looked up.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistRotator {
    private final PlaylistItemRotator itemRotator;

    public PlaylistRotator(ScreenModel screenModel) {
        List<PlaylistModel> playlists = screenModel.getPlaylists();
        AppContext.logger().debug(this, "init from " + playlists.size() + " playlists");

        List<PlaylistItem<?>> items = new ArrayList<>(8);
        Map<String, Integer> keys = new HashMap<>();
        for (int pos = 0; pos < playlists.size(); pos++) {
            PlaylistModel playlist = playlists.get(pos);
            // Items are copied into the rotator's own list at construction, so items added to a
            // playlist later are not seen without a new rotator.
            items.addAll(playlist.getPlaylistItems());
            // A repeated playlist key keeps the position of its last playlist.
            keys.put(playlist.getPlaylistKey(), pos);
        }
        itemRotator = new PlaylistItemRotator(items, keys);
    }

    public void reset() {
        itemRotator.reset();
    }

    public void skipBackward() {
        itemRotator.skipBackward();
    }

    public void nextItem() {
        itemRotator.nextItem();
    }

    public boolean seekTo(String playlistKey, String creativeKey) {
        return itemRotator.seekTo(playlistKey, creativeKey);
    }

    public PlaylistItem<?> getItem() {
        return itemRotator.getItem();
    }

    public PlaylistItemRotator getItemRotator() {
        return itemRotator;
    }

    public boolean isRoundFinished() {
        return itemRotator.isRoundFinished();
    }

    public PlaylistItemTrigger getPlaylistItemTrigger() {
        return itemRotator.getPlaylistItemTrigger();
    }

    public void setPlaylistItemTrigger(PlaylistItemTrigger playlistItemTrigger) {
        itemRotator.setPlaylistItemTrigger(playlistItemTrigger);
    }

    public String getItemsLog() {
        return itemRotator.logItems();
    }
}
