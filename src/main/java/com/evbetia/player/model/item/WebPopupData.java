package com.evbetia.player.model.item;

import java.util.regex.Pattern;

/**
 * Web page shown when an item is touched, and when it is dismissed: after dismissDelay ms, or
 * dismissUrlDelay ms after the page navigates to a URL matching dismissRegEx. Null means not set.
 */
public class WebPopupData {
    public final String url;
    public final Long dismissDelay;
    public final Pattern dismissRegEx;
    public final Long dismissUrlDelay;

    public WebPopupData(String url, Long dismissDelay, Pattern dismissRegEx, Long dismissUrlDelay) {
        this.url = url;
        this.dismissDelay = dismissDelay;
        this.dismissRegEx = dismissRegEx;
        this.dismissUrlDelay = dismissUrlDelay;
    }
}
