package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;

/**
 * Twitter access of a widget: the access token and its secret, as "token:secret".
 */
public class TwitterTokenData {
    @Expose
    protected String token;

    public String getToken() {
        return token;
    }
}
