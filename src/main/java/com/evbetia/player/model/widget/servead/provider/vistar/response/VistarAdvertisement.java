package com.evbetia.player.model.widget.servead.provider.vistar.response;

/**
 * One advertisement of a Vistar response.
 */
public class VistarAdvertisement {
}
