package com.evbetia.player.model.widget.touch.data;

import com.google.gson.annotations.Expose;

/**
 * HTTP request a touch sends; the URL may hold content-parameter placeholders.
 */
public class TouchHttpRequestModel {
    @Expose
    public String url;
}
