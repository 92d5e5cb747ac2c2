/*
 * Root of a screen's model tree, filled from Gson-exposed fields, holding the screen's playlists
 * and social audit items. Lifecycle calls (init, preload, activate, deactivate, terminate,
 * runUpdate) are passed on to every PlaylistModel. Activation runs this element first and then the
 * children, while deactivation and termination run the children first. getStartItems walks the
 * playlists with a PlaylistRotator and keeps the last played playlist and item keys in the player
 * store, so playback can resume there. mergeFromOld hands state from a previous ScreenModel to
 * playlists with the same key and shuts down the ones that are gone.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.util.IListenerList;
import com.evbetia.player.util.WeakListenerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenModel extends ModelElement<ScreenModel> {

    /**
     * Retry helper that resets and retries failed downloads across all playlists.
     */
    final IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();
    /**
     * Listeners registered here receive the skipped item and the cause string each time
     * onSkipCreative is called.
     */
    public final IListenerList<PlaylistItem<?>, String> skipCreativeEvent = new WeakListenerList<>();

    @Expose
    private String company;
    @Expose
    String confKey;
    @Expose
    Long confModified;
    @Expose
    private List<PlaylistModel> playlists;
    @Expose
    private String name;
    @Expose
    private String screenKey;

    @Expose
    private List<SocialAuditItemModel> socialAuditItems;

    /**
     * Read-only view of playlists that getPlaylists builds on first use and mergeFromOld clears.
     * It is volatile so a view built on one thread is visible to the others.
     */
    private volatile List<PlaylistModel> immutablePlaylists;

    public ScreenModel() {
        // Installing a handler here lets later setters such as setErrorText find one ready,
        // instead of taking getSetterHandler's warning-and-create path.
        setUpdateHandler(new NotifyUpdateHandler<ScreenModel>(this));
    }

    public String getScreenKey() {
        return screenKey;
    }

    public String getCompanyKey() {
        return company;
    }

    public void setupPlaylist(ScreenPlayerModel player) {
        for (PlaylistModel child : getPlaylists()) {
            child.setupPlaylist(player);
        }
    }


    @Override
    public void init(int order) {
        super.init(order);
        // This counts playlists, not items, so a screen whose playlists are all empty gets no
        // error text here; hasItems covers that case.
        if (getPlaylists().size() == 0) {
            setErrorText("no items to display");
        }

        // Every playlist gets the same order, one above this element: init(5) initialises each
        // child with 6.
        int i = order+1;
        for (PlaylistModel child : getPlaylists()) {
            child.init(i);
        }
        // Runs after the children are initialised, so the update reaches playlists that are
        // already set up.
        runUpdate();
    }

    @Override
    public void preload(int order) {
        super.preload(order);
        // Social audit items are published before any playlist preloads.
        SocialAudit.setSocialAuditItems(getSocialAuditItems());
        for (PlaylistModel child : getPlaylists()) {
            child.preload(order);
            // Spaces the children far apart: preload(0) gives the first playlist 0, the second
            // 100000 and the third 200000. The parameter changes only after super.preload has
            // recorded the original value.
            order+=100000;
        }
    }

    /**
     * Returns a one-element list holding the item to show first. It returns null, not an empty
     * list, when start-on-slide-ready is off or no playable item is found.
     */
    public List<PlaylistItem<?>> getStartItems() {
        PlaylistItem<?> item = null;
        if (appContext.getSharedStore().isStartOnSlideReady()) {
            final PlaylistRotator rotator = new PlaylistRotator(this);
            // Resumes only when resuming is enabled and a playlist key was stored; otherwise
            // starts from the first item.
            if (appContext.getSharedStore().isResumePlaylist() && this.getRecentPlaylistKey() != null) {
                rotator.seekTo(this.getRecentPlaylistKey(), this.getRecentPlaylistItemKey());
                // move to next and have next item on top of rotator
                rotator.nextItem();
                item = rotator.getItem();
                if (item == null || !item.isAllowedToPlay()) {
                    // old playlist is not exists or not allowed to play anymore
                    // reset rotator and take first item
                    rotator.reset();
                    rotator.nextItem();
                    item = rotator.getItem();
                    if (item != null) {
                        // The creative key is stored as the item key, and it is what seekTo
                        // receives on the next resume.
                        this.setRecentPlaylistItem(item.getPlaylistKey(), item.getCreativeKey());
                    }
                }
            } else {
                // fast forward to first item
                rotator.nextItem();
                item = rotator.getItem();
            }
        }
        if (item != null){
            List<PlaylistItem<?>> list = new ArrayList<>();
            list.add(item);
            return list;
        }
        return null;
    }


    public String getRecentPlaylistKey() {
        // setRecentPlaylistItem writes this key together with its partner, so the two stay paired.
        return appContext.getPlayerStore().getString("lastPlaylistKey");
    }

    public String getRecentPlaylistItemKey() {
        return appContext.getPlayerStore().getString("lastPlaylistItemKey");
    }

    public void setRecentPlaylistItem(String playlistKey, String playlistItemKey) {
        appContext.getPlayerStore().putString("lastPlaylistKey", playlistKey);
        appContext.getPlayerStore().putString("lastPlaylistItemKey", playlistItemKey);
    }


    @Override
    public void activateUpdate() {
        super.activateUpdate();
        for (PlaylistModel child : getPlaylists()) {
            child.activateUpdate();
        }
    }
    @Override
    public void activateUpdateIfExpired() {
        super.activateUpdateIfExpired();
        for (PlaylistModel child : getPlaylists()) {
            child.activateUpdateIfExpired();
        }
    }


    @Override
    public void deactivateUpdate() {
        // Children stop before this element, the reverse of the activation order.
        for (PlaylistModel child : getPlaylists()) {
            child.deactivateUpdate();
        }
        super.deactivateUpdate();
    }


    @Override
    public void terminate() {
        for (PlaylistModel child : getPlaylists()) {
            child.terminate();
        }
        super.terminate();
    }


    @Override
    public void runUpdate() {
        super.runUpdate();
        for (PlaylistModel child : getPlaylists()) {
            child.runUpdate();
        }
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // Only a positive result is cached. Once every child has finished,
        // isLoadingChildrenFinished stays true and the children are not asked again until
        // retryFailedDownloads clears it. If this element's own load is incomplete, it returns
        // false without checking the children.
        boolean ready = isLoadComplete();
        if (ready && !isLoadingChildrenFinished) {
            for (PlaylistModel child : getPlaylists()) {
                if (!child.isLoadingElementsFinished()) {
                    ready = false;
                    break;
                }
            }
            isLoadingChildrenFinished = ready;
        }
        return ready;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> list) {
        // Only children are reported; unlike the base implementation, this element does not add
        // itself.
        for (PlaylistModel child : getPlaylists()) {
            child.getLoadingElements(list);
        }
    }

    @Override
    public void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(getPlaylists());
    }

    @Override
    public boolean retryFailedDownloads() {
        if (childrenRetry.retryFailedDownloads(getPlaylists())) {
            // Clearing the cache makes the next isLoadingElementsFinished walk the children again.
            isLoadingChildrenFinished = false;
            return true;
        }
        return false;
    }

    public List<PlaylistModel> getPlaylists() {
        // Never returns null: a missing list yields an empty list, otherwise a read-only view that
        // callers cannot modify.
        if (playlists != null) {
            if (immutablePlaylists == null) immutablePlaylists = Collections.unmodifiableList(playlists);
            return immutablePlaylists;
        } else {
            return Collections.emptyList();
        }
    }

    public String getMainPlaylistKey() {
        // The first playlist counts as the main one; the result is null when there are no
        // playlists.
        return playlists == null || playlists.isEmpty() ? null : playlists.get(0).getPlaylistKey();
    }

    public boolean hasItems() {
        // Reads the field into a local, so the null check and the loop see the same list; the
        // result is true as soon as one playlist has any item.
        List<PlaylistModel> playlists = this.playlists;

        if (playlists != null && !playlists.isEmpty()) {

            for(PlaylistModel playlist: playlists) {

                if (!playlist.getPlaylistItems().isEmpty()) return true;
            }

            return false;
        } else {
            return false;
        }
    }

    public void mergeFromOld(ScreenModel oldScreenModel) {
        if (oldScreenModel != null && oldScreenModel.playlists != null) {
            // Indexes the new playlists by key; if two share a key, the later one wins and only it
            // receives merged state.
            Map<String, PlaylistModel> map = new HashMap<>(getPlaylists().size());
            for (PlaylistModel child : getPlaylists()) {
                map.put(child.getPlaylistKey(), child);
            }
            for (PlaylistModel childOld : oldScreenModel.playlists) {
                PlaylistModel child = map.get(childOld.getPlaylistKey());
                if (child != null) {
                    child.mergeFromOld(childOld);
                } else {
                    if (isLogDebug()) logDebug("PLAYLIST removed " + childOld.getPlaylistKey());
                    // A playlist found only in the old model is deactivated before it is
                    // terminated.
                    childOld.deactivateUpdate();
                    childOld.terminate();
                }
            }
        }
        // Drops the cached view so the next getPlaylists builds it afresh.
        immutablePlaylists = null;
    }


    public boolean modified(ScreenModel other) {
        if (this == other) return false;
        // The comparison is positional, so the same playlists in another order count as modified.
        // Two distinct models that both lack playlists also count as modified.
        if (other == null || playlists == null || other.playlists == null || playlists.size() != other.playlists.size()) return true;
        for (int i = 0; i < playlists.size(); i++) {
            if (playlists.get(i).modified(other.playlists.get(i))) return true;
        }
        return false;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot snapshot) {
        List<PlaylistModel> playlists = getPlaylists();
        for (PlaylistModel playlistModel : playlists) {
            playlistModel.getDownloadStatus(snapshot);
        }
    }

    public List<SocialAuditItemModel> getSocialAuditItems() {
        return socialAuditItems;
    }

    public void onSkipCreative(final PlaylistItem<?> item, final String cause) {
        skipCreativeEvent.update(item, cause);
    }

}
