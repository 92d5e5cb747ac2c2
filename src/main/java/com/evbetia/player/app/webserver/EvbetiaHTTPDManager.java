package com.evbetia.player.app.webserver;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;

import java.util.Collections;
import java.util.List;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

/**
 * State behind the web server's requests: passes received events to the player and keeps the
 * counter. The counter settings give the limit (webServerDefaultCounter), the request parameter
 * that carries a counter change (webServerCounterParam) and the events sent while the counter is
 * below the limit (webServerCounterGoParam) or at/above it (webServerCounterStopParam).
 */
public class EvbetiaHTTPDManager {
    private final IAppContext appContext;
    private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    private int counter;
    /**
     * Counter event sent last; the same event is not sent again until the state changes.
     */
    private String counterEvent;

    public EvbetiaHTTPDManager(IAppContext appContext) {
        this.appContext = appContext;
    }

    public void sendEvents(List<String> events) {
        eventsHandler.getValue().onEvent(events);
    }

    /**
     * Name of the request parameter whose integer value is added to the counter.
     */
    public String getCounterParam() {
        return appContext.getSharedStore().getPrefWebServerCounterParam();
    }

    /**
     * Adds the change (e.g. 1 for a person in, -1 for a person out) to the counter, which never
     * goes below 0, then sends the go or stop event when it differs from the one sent last.
     *
     * @return the counter after the change
     */
    public synchronized int changeCounter(int change) {
        SharedStore store = appContext.getSharedStore();
        counter = Math.max(0, counter + change);
        String event = counter < store.getPrefWebServerCounter() ? store.getPrefWebServerCounterGoParam() : store.getPrefWebServerCounterStopParam();
        if (StringUtils.isNotEmpty(event) && !event.equals(counterEvent)) {
            counterEvent = event;
            sendEvents(Collections.singletonList(event));
        }
        return counter;
    }

    public synchronized int getCounter() {
        return counter;
    }

    /**
     * Sets the counter back to 0 and forgets the last counter event.
     */
    public synchronized void resetCounter() {
        counter = 0;
        counterEvent = null;
    }

    /**
     * Plain-text status: the player's id and name and the counter.
     */
    public String getStatus() {
        return "OK\nplayerId: " + appContext.getPlayerInfo().getPlayerId()
                + "\nplayerName: " + appContext.getPlayerInfo().getPlayerName()
                + "\ncounter: " + getCounter() + "\n";
    }
}
