/*
 * Plays a video widget's media file in a platform video view that exists only between start and
 * stop. updateItemView builds the view once the model has a media file and a presenter view, and
 * plays it at once if the widget is already running. start either replays an existing view or
 * forces that build, and stop tears the view down. Play errors are logged and shown on the view.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.UpdateHandlerBase;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

/**
 * Presenter of a video widget: plays the widget's video while started, from the moment it is
 * loaded. Plays are not reported.
 */
public class VideoWidget extends ModelPresenterBase<VideoWidgetModel> implements IWidget<VideoWidgetModel> {

    private IVideoPresenterView videoView;

    private final IVideoPresenterView.IVideoPlayerListener playerListener = new IVideoPresenterView.IVideoPlayerListener() {
        @Override
        public void onPlayStarting(int width, int height) {
            clearViewError();
        }

        @Override
        public void onPlayError(String message, int what, int extra) {
            String error = "Widget " + getModel().getDisplayName() + ": could not play video (" + message + ")";
            logError(error);
            setViewError(error);
        }

        @Override
        public void onPlayEnd(TimeCounter counter) {
            // Resetting the counter discards the finished play's time instead of reporting it.
            counter.reset();
        }

        @Override
        public void onBeforeStart() {
        }

        @Override
        public void onPrepared() {
        }

        @Override
        public void onSuspended() {
        }
    };

    /**
     * Builds the video view once the video is loaded, and plays it if the widget is started.
     */
    @Override
    protected void updateItemView(ModelUpdateInfo<? extends VideoWidgetModel> modelUpdate) {
        File media = getModel().getMedia();
        // Only the first update that has both media and a presenter view builds the view; later
        // updates leave it as it is.
        if (videoView == null && media != null && getPresenterView() != null) {
            videoView = Platform.UI.createVideoView(getView(), media);
            videoView.setPlayListener(playerListener);
            videoView.init();
            getPresenterView().addView(videoView);
            if (isStarted()) {
                playVideo();
            }
        }
    }

    private void playVideo() {
        videoView.beforeStart();
        videoView.start();
    }

    @Override
    public void start() {
        if (isStarted()) {
            return;
        }
        // super.start() runs first so that isStarted() is already true inside updateItemView,
        // which then plays the newly built view.
        super.start();
        if (videoView != null) {
            playVideo();
        } else {
            // A content update made here lets a view be built now if the media has already
            // arrived.
            updateItemView(new ModelUpdateInfo<>(UpdateHandlerBase.UPDATE_CONTENT, getModel()));
        }
    }

    /**
     * The video view is released; a later start builds it again.
     */
    @Override
    public void stop() {
        if (videoView != null) {
            videoView.stop();
            videoView.setPlayListener(null);
            videoView.removeFromParent();
            videoView = null;
        }
        super.stop();
    }

    @Override
    public long getTransitionDuration() {
        return -1;
    }
}
