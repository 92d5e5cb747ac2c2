package com.evbetia.player.ui.view;

import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.util.TimeCounter;

/**
 * A view playing one video file. The player is set up by {@link #init()} and released by
 * {@link #stop()}.
 */
public interface IVideoPresenterView extends IView {

    /**
     * Playback events, reported on the UI thread.
     */
    interface IVideoPlayerListener {
        void onPlayStarting(int width, int height);

        void onPlayError(String message, int what, int extra);

        /**
         * A play has ended (finished or stopped); the counter holds the running play.
         */
        void onPlayEnd(TimeCounter counter);

        void onBeforeStart();

        void onPrepared();

        void onSuspended();
    }

    void setPlayListener(IVideoPlayerListener listener);

    void setScaleType(ScaleAlignment alignH, ScaleAlignment alignV);

    void setVolume(float volume);

    /**
     * Lays the video out in a root of the given size and scale instead of the parent's size.
     */
    void setRootScale(int width, int height, float scaleX, float scaleY);

    void updateRootScale(int width, int height, float scaleX, float scaleY);

    void init();

    void beforeStart();

    /**
     * Starts playing, at once or as soon as the player is prepared.
     */
    void start();

    void stop();

    void beforeTransitionFrom(TransitionType type);

    void beforeTransitionTo(TransitionType type);

    /**
     * Suspends for an outgoing transition (pausing when asked) and reports onSuspended.
     */
    void suspend(boolean pause);

    boolean canTransitTo();

    boolean canTransitFrom(boolean suspend);
}
