/*
 * Walks a flat list of playlist items in a loop and chooses which item plays next. nextItem first
 * gives a pending one-shot trigger priority. It then scans forward from the current index,
 * wrapping once, for an item that is allowed to play and not reserved for events. If none is found
 * it falls back to an item listed for the empty-screen event. The move methods keep the index and
 * the current item in step, but a trigger pick sets the item without moving the index, so rotation
 * resumes where it left off.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PlaylistItemRotator {
    final List<PlaylistItem<?>> playlistItems;
    /**
     * Maps a playlist key to its playlist's position; used only to report which playlist the
     * current item belongs to.
     */
    final Map<String, Integer> playlistKeyToIndex;
    PlaylistItemTrigger playlistItemTrigger = null;
    /**
     * -1 means before the first item, so the next scan starts at index 0.
     */
    int currentItemIndex = -1;
    PlaylistItemTrigger currentItemTrigger;
    PlaylistItem<?> currentItem = null;
    boolean roundFinished = false;

    public PlaylistItemRotator(List<PlaylistItem<?>> playlistItems, Map<String, Integer> playlistKeyToIndex) {
        this.playlistItems = playlistItems;
        this.playlistKeyToIndex = playlistKeyToIndex;
    }

    public int getPlaylistIndex() {
        Integer idx;
        if (currentItem != null && (idx = playlistKeyToIndex.get(currentItem.getPlaylistKey())) != null && idx >= 0) {
            return idx.intValue();
        }
        return -1;
    }

    public void reset() {
        currentItemIndex = -1;
        setCurrentItem(null);
        roundFinished = false;
    }

    public void skipBackward () {
        if (!playlistItems.isEmpty()) {
            // Steps two back from the current index and wraps from the end. With 5 items, index 1
            // gives 4 and index 0 gives 3; with one item the result is clamped to 0.
            int idx = currentItemIndex - 2;
            if (idx < 0) {
                idx = playlistItems.size() + idx;
            }
            idx = Math.max(idx, 0);
            currentItemIndex = idx;
            setCurrentItem(playlistItems.get(idx));
        }
    }

    public void nextItem() {
        boolean hasNext = false;

        if (assignFromTrigger()) return;

        int len = playlistItems.size();
        // The scan starts just after the current index and visits each index at most once.
        int idx = currentItemIndex + 1;
        if (idx >= len) {
            idx = 0;
        }
        roundFinished = false;
        for (int i = 0; i < playlistItems.size(); i++) {
            if (idx >= len) {
                idx = 0;
            }
            // Visiting index 0 during the scan, including starting there after a wrap, marks a
            // completed round.
            if (idx == 0) {
                roundFinished = true;
            }
            PlaylistItem<?> item = playlistItems.get(idx);
            if (item.isAllowedToPlay() && !item.getPlayOnlyOnEvent()) {
                hasNext = true;
                break;
            } else {
                idx++;
            }
        }

        // no regular item can play: fall back to an item bound to the empty-screen event
        if (!hasNext) {
            // There is no break, so the last matching item in list order wins.
            for (int i = 0; i < len; i++) {
                PlaylistItem<?> item = playlistItems.get(i);
                if (item.getEventTypesList().contains("SCREEN:EMPTY") && item.isAllowedToPlay()) {
                    idx = i;
                    hasNext = true;
                }
            }
        }

        // Nothing can play, so the index and the current item are cleared to -1 and null.
        if (!hasNext) {
            idx = -1;
        }
        currentItemIndex = idx;
        if (idx >= 0) {
            setCurrentItem(playlistItems.get(idx));
        } else {
            setCurrentItem(null);
        }
    }

    private boolean assignFromTrigger() {
        if (playlistItemTrigger != null) {
            // Only a trigger not yet used fires, and marking it triggered makes it one-shot. The
            // rotation index is left unchanged.
            if (playlistItemTrigger.getPlaylistItem() != null && !playlistItemTrigger.isTriggered() && playlistItems.size() > 0) {
                PlaylistItem<?> item = playlistItemTrigger.getPlaylistItem();

                if (item.isAllowedToPlay()) {
                    playlistItemTrigger.setTriggered(true);
                    setCurrentItem(item, playlistItemTrigger);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean seekTo(String playlistKey, String creativeKey) {
        int len = playlistItems.size();
        for (int i = 0; i < len; i++) {
            PlaylistItem<?> item = playlistItems.get(i);
            if (StringUtils.equals(playlistKey, item.getPlaylistKey()) && StringUtils.equals(creativeKey, item.getCreativeKey())) {
                // Positions one before the match, wrapping to the last index, so the next nextItem
                // scan starts on the matched item. The current item itself is not changed here.
                currentItemIndex = i - 1;
                if (currentItemIndex < 0) {
                    currentItemIndex = len - 1;
                }
                return true;
            }
        }
        return false;
    }

    public int getItemIndex() {
        return currentItemIndex;
    }

    public PlaylistItem<?> getItem() {
        return currentItem;
    }

    public PlaylistItemTrigger getItemTrigger() {
        return currentItemTrigger;
    }

    public boolean isRoundFinished() {
        return roundFinished;
    }

    public PlaylistItemTrigger getPlaylistItemTrigger() {
        return playlistItemTrigger;
    }

    public void setPlaylistItemTrigger(PlaylistItemTrigger playlistItemTrigger) {
        this.playlistItemTrigger = playlistItemTrigger;
    }

    public String logItems() {
        StringBuilder result = new StringBuilder();
        logItems(result);
        return result.toString();
    }

    public StringBuilder logItems(StringBuilder result) {
        // Allowed items are listed before disallowed ones, each group in list order.
        StringBuilder enabled = new StringBuilder("active items\n"), disabled = new StringBuilder("inactive items\n");
        for (PlaylistItem<?> item : playlistItems) {
            if (item.isAllowedToPlay()) {
                enabled.append(item.formatItemLog());
                enabled.append("\n");
            } else {
                disabled.append(item.formatItemLog());
                disabled.append("\n");
            }
        }
        result.append("playlist items:\n");
        result.append(enabled);
        result.append(disabled);
        return result;
    }

    private void setCurrentItem(PlaylistItem<?> item) {
        setCurrentItem(item, null);
    }

    private void setCurrentItem(PlaylistItem<?> item, PlaylistItemTrigger trigger) {
        currentItem = item;
        currentItemTrigger = trigger;
    }
}
