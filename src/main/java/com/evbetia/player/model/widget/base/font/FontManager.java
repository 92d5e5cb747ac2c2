package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.model.base.ModelElement;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Font downloads used by the content of the screen, by font URL.
 */
public class FontManager {
    private final Map<String, ModelElement<?>> fonts = new ConcurrentHashMap<>();

    /**
     * @return true when at least one font download was restarted
     */
    public boolean retryFailedDownloads() {
        boolean retried = false;
        for (ModelElement<?> font : fonts.values()) {
            if (font.retryFailedDownloads()) {
                retried = true;
            }
        }
        return retried;
    }

    /**
     * Drops the fonts whose downloads were terminated with the content that used them.
     */
    public void clean() {
        for (Iterator<ModelElement<?>> it = fonts.values().iterator(); it.hasNext(); ) {
            if (it.next().isTerminated()) {
                it.remove();
            }
        }
    }
}
