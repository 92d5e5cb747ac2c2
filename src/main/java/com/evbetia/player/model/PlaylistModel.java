/*
 * Models one playlist: an ordered list of items plus a schedule, with lifecycle calls such as
 * init, preload, update, deactivation and termination forwarded to each item. Load state combines
 * the playlist's own state with its items' state, and retrying failed downloads reopens the cached
 * check of the children. When a new copy of a playlist arrives, mergeFromOld keeps old item
 * instances that are unchanged and shuts down the ones that changed or were removed. Scheduling is
 * resolved lazily from either a full config or a legacy simple schedule, and an injected validator
 * checks it.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.schedule.PlayScheduleValidator;
import com.evbetia.player.model.item.schedule.models.LegacySchedule;
import com.evbetia.player.model.item.schedule.models.SchedulingConfig;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;

import org.apache.commons.lang.ObjectUtils;
import org.koin.java.KoinJavaComponent;

public class PlaylistModel extends ModelElement<PlaylistModel> {
    @Expose
    private String playlistKey;
    @Expose
    protected LegacySchedule simpleSchedule;
    @Expose
    protected SchedulingConfig schedulingConfig;

    @Expose
    private List<PlaylistItem<?>> playlistItems = new ArrayList<>();

    /**
     * Read-only view handed out by getPlaylistItems; it is cleared at the end of mergeFromOld so
     * the next call builds it again.
     */
    private List<PlaylistItem<?>> immutablePlaylistItems;
    /**
     * Resolved through Koin on first use in isAllowedToPlay.
     */
    private final Lazy<PlayScheduleValidator> scheduleValidator = KoinJavaComponent.inject(PlayScheduleValidator.class);

    protected PlaylistModel () {
        setUpdateHandler(new NotifyUpdateHandler<>(this));
    }

    /**
     * Tracks failed child downloads across resetFailedDownloads, retryFailedDownloads and
     * isCompletelyLoaded.
     */
    IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    public void setupPlaylist(ScreenPlayerModel model) {
        for (PlaylistItem item : getPlaylistItems()) {
            item.setup(model, this, playlistKey);
        }
    }

    @Override
    public void init(int level) {
        super.init(level);
        // An empty playlist gets an error text, but init still runs to the end.
        if (getPlaylistItems().size() == 0) {
            setErrorText("no items to display");
        }
        for (PlaylistItem item : getPlaylistItems()) {
            // Each item receives a level one higher than the one before, starting at the
            // playlist's own level, so level 2 with three items passes 2, 3 and 4.
            item.init(level++);
        }
    }

    @Override
    public void activateUpdate() {
        super.activateUpdate();
    }

    @Override
    public void deactivateUpdate() {
        // Items are stopped before the playlist itself.
        for (PlaylistItem item : getPlaylistItems()) {
            item.deactivateUpdate();
        }
        super.deactivateUpdate();
    }

    @Override
    public void terminate() {
        for (PlaylistItem item : getPlaylistItems()) {
            item.terminate();
        }
        super.terminate();
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        for (PlaylistItem item : getPlaylistItems()) {
            item.runUpdate();
        }
    }

    @Override
    public void preload(int level) {
        super.preload(level);
        int pos = 0;
        for (PlaylistItem item : getPlaylistItems()) {
            // Items are preloaded by their position in the list, not by the level passed in.
            item.preload(pos++);
        }
    }

    @Override
    public boolean isLoadingElementsFinished() {
        boolean result = isLoadComplete();
        // Children are checked only while the cached flag is false. Once all children report
        // finished, the result holds until retryFailedDownloads clears it.
        if (result && !isLoadingChildrenFinished) {
            for (PlaylistItem item : getPlaylistItems()) {
                if (!item.isLoadingElementsFinished()) {
                    result = false;
                    break;
                }
            }
            isLoadingChildrenFinished = result;
        }
        return result;
    }

    @Override
    public void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(getPlaylistItems());
    }

    @Override
    public boolean retryFailedDownloads() {
        boolean result = childrenRetry.retryFailedDownloads(getPlaylistItems());
        if (result) {
            isLoadingChildrenFinished = false;
        }
        return result;
    }

    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() && childrenRetry.isLoadChildrenComplete(getPlaylistItems());
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> result) {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.getLoadingElements(result);
        }
    }

    public List<PlaylistItem<?>> getPlaylistItems() {
        // A null list yields an empty immutable list, which is not cached.
        if (playlistItems != null) {
            if (immutablePlaylistItems == null) {
                immutablePlaylistItems = Collections.unmodifiableList(playlistItems);
            }
            return immutablePlaylistItems;
        }
        return Collections.emptyList();
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    public void mergeFromOld (PlaylistModel old) {
        if (old == null || old.playlistItems == null) {
            if (isLogDebug()) {
                for (int i = 0; i < getPlaylistItems().size(); i++) {
                    logDebug("PLAYLIST created " + getPlaylistItems().get(i).getType() + " " + getPlaylistItems().get(i).getLogCreativeKey());
                }
            }
        } else {
            // Items are matched across versions by item id; if ids repeat, the later item replaces
            // the earlier one in each map.
            Map<String, PlaylistItem<?>> newItemsMap = new HashMap<>(getPlaylistItems().size());
            Map<String, PlaylistItem<?>> oldItemsMap = new HashMap<>(old.playlistItems.size());
            Set<String> updatedItems = new HashSet<>();
            for (PlaylistItem<?> newItem : getPlaylistItems()) {
                newItemsMap.put(newItem.getItemId(), newItem);
            }
            for (PlaylistItem<?> oldItem : old.playlistItems) {
                PlaylistItem<?> newItem = newItemsMap.get(oldItem.getItemId());
                if (newItem != null) {
                    // An old item whose new copy reports no change is kept for reuse. A changed
                    // old item is stopped and terminated, and its id is remembered only for
                    // logging.
                    if (!newItem.modified(oldItem)) {
                        oldItemsMap.put(oldItem.getItemId(), oldItem);
                    } else {
                        oldItem.deactivateUpdate();
                        oldItem.terminate();
                        updatedItems.add(newItem.getItemId());
                    }
                } else {
                    if (isLogDebug()) {
                        logDebug("PLAYLIST item removed " + oldItem.getType() + " " + oldItem.getLogCreativeKey());
                    }
                    oldItem.deactivateUpdate();
                    oldItem.terminate();
                }
            }
            // keep unchanged old items in place of their new copies
            for (int i = 0; i < getPlaylistItems().size(); i++) {
                // Writes go straight to the backing list. Each new item whose id has a kept old
                // instance is replaced by that instance, so the old object stays in the playlist
                // at the new position.
                PlaylistItem<?> item = playlistItems.get(i);
                PlaylistItem<?> oldItem = oldItemsMap.get(item.getItemId());
                if (oldItem != null) {
                    playlistItems.set(i, oldItem);
                    if (isLogDebug()) {
                        logDebug("PLAYLIST item unchanged " + oldItem.getType() + " " + oldItem.getLogCreativeKey());
                    }
                } else {
                    if (isLogDebug()) {
                        if (updatedItems.contains(item.getItemId())) {
                            logDebug("PLAYLIST item changed " + item.getType() + " " + item.getLogCreativeKey());
                        } else {
                            logDebug("PLAYLIST item added " + item.getType() + " " + item.getLogCreativeKey());
                        }
                    }
                }
            }
        }
        // Cleared on both branches so the view is rebuilt on the next access.
        immutablePlaylistItems = null;
    }

    public boolean modified(PlaylistModel current) {
        if (this == current) return false;
        if (current == null || !ObjectUtils.equals(playlistKey, current.playlistKey)) {
            return true;
        }
        // Cheap checks come first: key, item count and schedule. Items are then compared pairwise
        // by position, so a reorder counts as a change.
        if (getPlaylistItems().size() != current.getPlaylistItems().size()) return true;
        if (ObjectUtils.notEqual(getScheduling(), current.getScheduling())) {
            return true;
        }
        for (int i = 0; i < getPlaylistItems().size(); i++) {
            if (getPlaylistItems().get(i).modified(current.getPlaylistItems().get(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot status) {
        for (PlaylistItem item : getPlaylistItems()) {
            item.getDownloadStatus(status);
        }
    }

    public SchedulingConfig getScheduling() {
        // Derived once and cached. A full config takes precedence over the legacy schedule, and
        // with neither the shared empty config is used.
        if (schedulingConfig == null) {
            if (simpleSchedule != null) {
                schedulingConfig = simpleSchedule.asSchedulingConfig();
            } else {
                schedulingConfig = SchedulingConfig.getEMPTY_CONFIG();
            }
        }
        return schedulingConfig;
    }

    public boolean isAllowedToPlay() {
        return scheduleValidator.getValue().isAllowedToPlay(getScheduling());
    }
}
