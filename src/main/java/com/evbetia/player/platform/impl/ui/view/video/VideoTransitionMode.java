package com.evbetia.player.platform.impl.ui.view.video;

/**
 * How video items take part in transitions (preference "videoTransitionsMode"). AUTO is resolved
 * by the context to one of the other modes for the device.
 */
public enum VideoTransitionMode {
    AUTO,
    /** video on a SurfaceView, switched without animation */
    OFF,
    /** video on a SurfaceView, transitions pass through the transition background */
    BACKGROUND,
    /** video on a TextureView, animated like any other view */
    FADE
}
