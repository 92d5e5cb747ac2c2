package com.evbetia.player.app.presentation.listener;

/**
 * Click on a row of the custom key/value list; receives the row's adapter position.
 */
public interface ISettingsExtraClickListener {
    void onClick(int position);
}
