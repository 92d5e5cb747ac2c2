/*
 * Holds one tweet's author and text, fixed at construction and read through the ISocialData
 * getters; neither value is checked, so either may be null.
 */
package com.evbetia.player.model.widget.twitter;

import com.evbetia.player.model.widget.base.ISocialData;

/**
 * One tweet.
 */
public class TwitterEntry implements ISocialData {
    private final String author;
    private final String text;

    public TwitterEntry(String author, String text) {
        this.author = author;
        this.text = text;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getText() {
        return text;
    }
}
