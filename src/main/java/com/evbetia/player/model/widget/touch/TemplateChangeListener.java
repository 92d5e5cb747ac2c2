package com.evbetia.player.model.widget.touch;

import com.evbetia.player.util.function.Consumer;

/**
 * Hears of a new result of a template evaluated by a widget.
 */
public abstract class TemplateChangeListener implements Consumer<String> {

    protected abstract void onContentChange(CharSequence newData);

    @Override
    public void accept(String newData) {
        onContentChange(newData);
    }
}
