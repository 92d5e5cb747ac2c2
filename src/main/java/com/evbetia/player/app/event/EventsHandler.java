package com.evbetia.player.app.event;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.service.events.models.RemoteEvent;
import com.evbetia.player.app.service.events.models.RemoteEventData;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.PlaylistRotator;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.util.time.TimeProvider;

import java.util.Collections;
import java.util.List;

/**
 * Plays the items bound to events. The first item of the current screen that lists the event in
 * its eventTypesList and may play now is handed to the playlist rotator as a trigger, so it plays
 * next. An unknown event changes nothing, and no event does while the playing item ignores events.
 */
public class EventsHandler extends Loggable {

    private final Gson gson = new Gson();

    private volatile ScreenPlayerModel screenModel;
    private volatile PlaylistRotator playlistRotator;

    public void setScreenModel(ScreenPlayerModel screenModel) {
        this.screenModel = screenModel;
    }

    /**
     * The rotator of the screen being played, set by the presenter that plays it.
     */
    public void setPlaylistRotator(PlaylistRotator playlistRotator) {
        this.playlistRotator = playlistRotator;
    }

    public void onEvent(List<String> events) {
        PlaylistRotator rotator = playlistRotator;
        PlaylistItem<?> item = findItem(rotator, events, null);
        if (item != null) {
            trigger(rotator, item, String.join(",", events));
        }
    }

    /**
     * Matches the event name; a creative key in the data limits the match to that creative. The
     * creative parameters go to the remote event properties before the item is triggered.
     */
    public void onRemoteEvent(RemoteEvent remoteEvent) {
        RemoteEventData data = remoteEvent.getData();
        PlaylistRotator rotator = playlistRotator;
        PlaylistItem<?> item = findItem(rotator, Collections.singletonList(remoteEvent.getName()), data != null ? data.getCreativeKey() : null);
        if (item != null) {
            if (data != null && data.getCreativeParams() != null) {
                AppContext.getInstance().getRemoteEventPropertiesStore().onRemoteEventReceived(gson.toJsonTree(data.getCreativeParams()).getAsJsonObject());
            }
            trigger(rotator, item, remoteEvent.getName());
        }
    }

    private PlaylistItem<?> findItem(PlaylistRotator rotator, List<String> events, String creativeKey) {
        ScreenPlayerModel screenModel = this.screenModel;
        if (screenModel == null || rotator == null) {
            logDebug("no screen is playing, event " + events + " dropped");
            return null;
        }
        PlaylistItem<?> playing = rotator.getItem();
        if (playing != null && playing.getIgnoreEventsWhilePlaying()) {
            logDebug(playing.getLogCreativeKey() + " ignores events, event " + events + " dropped");
            return null;
        }
        for (PlaylistModel playlist : screenModel.getScreen().getPlaylists()) {
            for (PlaylistItem<?> item : playlist.getPlaylistItems()) {
                List<String> eventTypes = item.getEventTypesList();
                if (eventTypes != null && !Collections.disjoint(eventTypes, events)
                        && (creativeKey == null || creativeKey.equals(item.getCreativeKey())) && item.isAllowedToPlay()) {
                    return item;
                }
            }
        }
        logDebug("no item plays on event " + events);
        return null;
    }

    private void trigger(PlaylistRotator rotator, PlaylistItem<?> item, String cause) {
        rotator.setPlaylistItemTrigger(new PlaylistItemTrigger(item, cause, TimeProvider.currentTimeMillis()));
        logInfo("event " + cause + ": " + item.getLogCreativeKey() + " plays next");
    }
}
