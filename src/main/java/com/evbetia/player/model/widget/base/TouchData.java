/*
 * Plain holder that Gson fills from a widget's "touch" JSON; it has no logic, so whatever reads
 * these fields decides what each combination of action and targets means.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.touch.data.TouchHttpRequestModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationModel;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;

/**
 * Touch settings of a widget: the action a touch runs and its targets.
 */
public class TouchData {
    @Expose
    public String action;
    @Expose
    public String targetCreativeKey;
    @Expose
    public String targetSlideshowId;
    /**
     * Boxed Long, so a JSON without this key leaves it null rather than 0.
     */
    @Expose
    public Long slideshowPauseDuration;
    @Expose
    public WebPopupProperties webPopup;
    @Expose
    public TouchSendEventModel event;
    @Expose
    public TouchOpenApplicationModel application;
    @Expose
    public TouchHttpRequestModel httpRequest;
    /**
     * Primitive booleans read false when the JSON leaves them out.
     */
    @Expose
    public boolean reportClicks;
    @Expose
    public boolean aggregateClicks;
}
