package com.evbetia.player.model.base;

/**
 * A model element standing for an internal job (such as a configuration download) that is not part
 * of the screen content.
 */
public class InternalElement extends ModelElement<InternalElement> {
    private final String name;

    public InternalElement(String name) {
        this.name = name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }
}
