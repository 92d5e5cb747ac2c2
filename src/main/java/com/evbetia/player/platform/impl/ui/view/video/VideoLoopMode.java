package com.evbetia.player.platform.impl.ui.view.video;

/**
 * How a video that ends before its item is replayed (preference "videoLoopMode"). AUTO is resolved
 * by the context to one of the other modes for the device.
 */
public enum VideoLoopMode {
    AUTO,
    /** the player loops by itself (MediaPlayer.setLooping) */
    LOOPING,
    /** on completion the player seeks back to the start and starts again */
    SEEK_START,
    /** on completion the player is reset and prepared again */
    RESET_PREPARE
}
