package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

/**
 * Web page a touch opens.
 */
public class WebPopupProperties {
    @Expose
    public String url;
}
