package com.evbetia.player.app.event;

import com.evbetia.player.model.item.PlaylistItem;

/**
 * One-shot request to play an item next. The rotator marks it triggered when it takes the item.
 */
public class PlaylistItemTrigger {
    private final PlaylistItem<?> playlistItem;
    private final String cause;
    private final long triggerTime;
    private volatile boolean triggered = false;

    /**
     * @param cause what raised the trigger, such as "schedule" or an event name
     * @param triggerTime when it was raised (ms), or 0 when not given
     */
    public PlaylistItemTrigger(PlaylistItem<?> playlistItem, String cause, long triggerTime) {
        this.playlistItem = playlistItem;
        this.cause = cause;
        this.triggerTime = triggerTime;
    }

    public PlaylistItem<?> getPlaylistItem() {
        return playlistItem;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    @Override
    public String toString() {
        return "PlaylistItemTrigger(" + cause + " at " + triggerTime + ", " + playlistItem + ", triggered=" + triggered + ")";
    }
}
