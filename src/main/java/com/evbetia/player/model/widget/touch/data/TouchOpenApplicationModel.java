package com.evbetia.player.model.widget.touch.data;

/**
 * Application a touch opens.
 */
public class TouchOpenApplicationModel {
}
