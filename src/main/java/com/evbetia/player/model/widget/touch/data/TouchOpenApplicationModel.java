package com.evbetia.player.model.widget.touch.data;

import com.google.gson.annotations.Expose;

/**
 * Application a touch opens.
 */
public class TouchOpenApplicationModel {
    /**
     * Android package of the application, started by its launcher activity.
     */
    @Expose
    public String packageName;
}
