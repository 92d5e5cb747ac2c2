package com.evbetia.player.ui.transition;

public enum TransitionType {
    /** the incoming view covers the outgoing one */
    COVER,
    /** the outgoing view animates out over the incoming one */
    COMPLEX
}
