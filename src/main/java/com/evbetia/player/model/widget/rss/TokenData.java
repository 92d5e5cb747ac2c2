package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;

/**
 * Credentials of a feed, sent as a Basic Authorization token.
 */
public class TokenData {
    @Expose
    public String token;
}
