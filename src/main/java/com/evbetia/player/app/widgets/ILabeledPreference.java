package com.evbetia.player.app.widgets;

/**
 * A preference that gives a display label for its current value.
 */
public interface ILabeledPreference {
    String getValueLabel();
}
