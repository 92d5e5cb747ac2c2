package com.evbetia.player.model.propstore;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.script.ValueTree;

import java.util.Map;

/**
 * Click properties of the screen, published as the "@clicks" content parameter while the screen
 * runs. Missing click values read as empty text.
 */
public class ClicksPropService {
    private final Map<String, ValueTree> contentParameters;
    private final ValueTree clicks = new ValueTree();

    public ClicksPropService(IAppContext appContext, String screenKey, Map<String, ValueTree> contentParameters) {
        this.contentParameters = contentParameters;
        clicks.setSuppressErrors(true);
        contentParameters.put("@clicks", clicks);
    }

    public void terminate() {
        contentParameters.remove("@clicks");
        clicks.lockWrite();
        try {
            clicks.removeChildren();
        } finally {
            clicks.unlockWrite();
            clicks.commitChanges();
        }
    }
}
