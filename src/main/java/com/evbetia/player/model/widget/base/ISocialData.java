package com.evbetia.player.model.widget.base;

/**
 * One post of a social media feed.
 */
public interface ISocialData {
    String getAuthor();

    String getText();
}
