/*
 * Presents one video playlist item by creating a platform video view once the item's media has
 * loaded, forwarding lifecycle and transition calls to it, and reporting play counts when playback
 * ends. The shared state is videoPresenterView, which createVideo sets and destroyVideo clears,
 * plus the width and height stored by setSize. The inner listener routes player callbacks back
 * into the presenter: playback start clears errors, a playback error sets one, and play end
 * triggers the report. The prepared and suspended callbacks go to presenterState, which completes
 * the listeners that prepareTransitionTo and prepareTransitionFrom register.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.MediaItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public class VideoItemPresenter extends PlaylistItemPresenter<VideoItem> implements ISizeable {

	/**
	 * Null whenever no video exists, so every method that uses it checks for null first.
	 */
	IVideoPresenterView videoPresenterView;
    /**
     * One listener instance serves every view this presenter creates; destroyVideo detaches it
     * from a view before dropping that view.
     */
    protected OnPresenterPlayListener playerListener = new OnPresenterPlayListener();
    
    /**
     * Last size passed to setSize, with 0 meaning not yet known; createVideo applies it only when
     * both width and height are positive.
     */
    int width = 0;
    int height = 0;
    
    protected class OnPresenterPlayListener implements IVideoPresenterView.IVideoPlayerListener {

		@Override
		public void onPlayStarting(int width, int height) {

			// Once playback begins, stale error text is cleared on both the model, if present, and
			// the view.
			VideoItem videoItem = VideoItemPresenter.this.getModel();
			if(videoItem != null)
				videoItem.setErrorText(null);
			
			VideoItemPresenter.this.clearViewError();
			
		}
		
		@Override
		public void onPlayError(String message, int what, int extra) {
	    	// Only the message text goes into the error; the what and extra codes are dropped.
	    	String error = "Playlist item " + VideoItemPresenter.this.getModel().getOrderKey() + ": could not play video (" + message + ")";
			VideoItemPresenter.this.logError(error);
	    	VideoItemPresenter.this.setViewError(error);
		}

		@Override
		public void onPlayEnd(TimeCounter counter) {
			VideoItemPresenter.this.reportPlayEnd(counter);
		}

		@Override
		public void onBeforeStart() {
		}

		@Override
		public void onPrepared() {
			// Completes the listener that prepareTransitionTo stored on presenterState, letting a
			// pending transition proceed.
			VideoItemPresenter.this.presenterState.onPrepared();
		}

		@Override
		public void onSuspended() {
			// Completes the listener that prepareTransitionFrom stored before it asked the view to
			// suspend.
			VideoItemPresenter.this.presenterState.onSuspended();
		}
    }
	
	public VideoItemPresenter(ScreenPresenter screenPresenter) {
		super(screenPresenter);
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends VideoItem> modelUpdate) {
		// Creates the video only after the model has finished loading and only if no view exists,
		// so later model updates do not rebuild a running video.
		if(videoPresenterView == null && getModel().isLoadComplete())
			createVideo();
	}
	
	protected void createVideo() {
		// Any earlier view is stopped and removed first, so at most one video view is attached at
		// a time.
		destroyVideo();
		
		VideoItem videoModel = getModel();
		
		if(videoModel == null || getPresenterView() == null)
			return;

		File mediaFile = videoModel.getMedia();

		if (mediaFile != null) {
			String viewError = getViewError();
			// Clears only the error left by an earlier missing-media case; other errors, such as
			// playback errors, stay shown.
			if(viewError != null && viewError.startsWith(ERROR_NO_MEDIA))
				clearViewError();
			
			// Makes the file readable by all users, not only its owner.
			mediaFile.setReadable(true, false);

			videoPresenterView = createVideoPresenter(mediaFile);
			videoPresenterView.setPlayListener(playerListener);
			
			ScaleAlignment scaleX = videoModel.getScaleTypeX();
			ScaleAlignment scaleY = videoModel.getScaleTypeY();
			// Scaling is set only if at least one axis is configured, and a missing axis falls
			// back to FIT_CENTER; for example, X set and Y null gives (X, FIT_CENTER). With both
			// null, the view keeps its own default.
			if(!(scaleX == null && scaleY == null)) {
				if(scaleX == null)
					scaleX = ScaleAlignment.FIT_CENTER;
				if(scaleY == null)
					scaleY = ScaleAlignment.FIT_CENTER;
				videoPresenterView.setScaleType(scaleX, scaleY);
			}
			
			videoPresenterView.setVolume(videoModel.getSoundVolume());
			
			// Sets the known size before init; size changes after creation go through
			// updateRootScale in setSize.
			if(width > 0 && height > 0)
				videoPresenterView.setRootScale(width, height, 1, 1);			
			
			videoPresenterView.init();
			
			// The view joins the container only after it is fully configured and initialised.
			getPresenterView().addView(videoPresenterView);
			
		} else {
			// The message starts with ERROR_NO_MEDIA so that a later createVideo with media can
			// recognise it and clear it.
			setViewError(ERROR_NO_MEDIA + " " + getModel().getDisplayName());
		}
	}

	public static final String ERROR_NO_MEDIA = "no media loaded";
	
	/**
	 * Overridable factory, so a subclass can supply a different video view for the same file.
	 */
	protected IVideoPresenterView createVideoPresenter(File mediaFile) {
		return Platform.UI.createVideoView(getView(), mediaFile);
	}

	@Override
	public void beforeTransitionFrom(TransitionType type) {
		super.beforeTransitionFrom(type);
		if(videoPresenterView != null)
			videoPresenterView.beforeTransitionFrom(type);
	}

	@Override
	public void beforeTransitionTo(TransitionType type) {
		super.beforeTransitionTo(type);
		if(videoPresenterView != null)
			videoPresenterView.beforeTransitionTo(type);
	}

	/**
	 * Does nothing when no view exists, so it can be called repeatedly.
	 */
	protected void destroyVideo() {
		if(videoPresenterView != null) {
			videoPresenterView.stop();
			videoPresenterView.setPlayListener(null);
			videoPresenterView.removeFromParent();
			videoPresenterView = null;
		}
		
	}

	@Override
	public void start() {
		// Guards against a second start restarting playback.
		if(isStarted())
			return;
					
		super.start();
		
		if(getModel().getMedia() != null) {
	        File mediaFile = getModel().getMedia();
	        
	        if(isLogDebug())
	        	logDebug("starting video " + mediaFile + " " + (mediaFile != null ? mediaFile.length() + " bytes " : ""));
			
	        // The view may be missing if stop destroyed it, so it is created here; createVideo can
	        // still leave it null, for example without a container view, which is why the next
	        // check repeats.
	        if(videoPresenterView == null) {
	        	createVideo();
			}

	        if(videoPresenterView != null) {
	        	videoPresenterView.beforeStart();
	        	videoPresenterView.start();
	        }
		} else {
			logError("video start - no media");
		}
	}

	@Override
	public void stop() {

		// Runs even when the presenter is not started, so a view created early by updateItemView
		// is removed too; super.stop runs only for a started presenter.
		destroyVideo();
		
		if(isStarted()) {
			super.stop();
			if(getModel().getMedia() != null)
				logDebug("video stop " + getModel().getMedia().getName());
		}
	}
	
	@Override
	public void prepareTransitionTo(ITransitionable.OnPrepareListener listener, TransitionType type, TransitionConf conf) {

		// With a video, readiness waits for the player's prepared callback through presenterState;
		// without one, the base class decides.
		if(videoPresenterView != null)
			presenterState.setOnPreparedListener(listener);
		else
			super.prepareTransitionTo(listener, type, conf);
	}

	@Override
	public void prepareTransitionFrom(ITransitionable.OnSuspendListener listener, TransitionType type) {

		if(videoPresenterView != null) {
			presenterState.setOnSuspendedListener(listener);
			// The suspend flag is true for every transition type except COVER; canTransitFrom
			// passes the same flag.
			videoPresenterView.suspend(!TransitionType.COVER.equals(type));
		} else
			super.prepareTransitionFrom(listener, type);		
	}

	@Override
	public boolean canTransitTo(TransitionType type) {
		// Without a video view, the presenter declares it can be neither the target nor the source
		// of a transition.
		return videoPresenterView != null ? videoPresenterView.canTransitTo() : false;
	}

	@Override
	public boolean canTransitFrom(TransitionType type) {
		return videoPresenterView != null ? videoPresenterView.canTransitFrom(!TransitionType.COVER.equals(type)) : false;
	}

	void reportPlayEnd(TimeCounter counter) {
		counter.end(); // finish recent play
		
		MediaItem mediaItem = getModel();

		ImpressionData impData = mediaItem.getImpressionData();
		impData.enablePlayCount(isPlayReportEnabled());
		
		// Reports only when impression reporting is on, at least one play was counted and a screen
		// presenter exists.
		if(impData.isReportingEnabled() && counter.getCount() > 0 && screenPresenter != null) {
			logDebug("report play end " + counter.getCount() + " " + counter.getTotalTime());
			
			screenPresenter.reportItemPlay(
					mediaItem.getPlaylistKey(),
					mediaItem.getMediaKey(),
					counter.getTotalTime(),
					counter.getCount(),
					mediaItem.getImpressionData());
		} else if(counter.getCount() > 0) {
			logDebug("skip report play end (reporting disabled) " + counter.getCount() + " " + counter.getTotalTime());
		}
		
		// Always resets, so plays that were skipped are not carried into the next report; for
		// example, 3 plays ending while reporting is disabled are logged as skipped and then
		// discarded.
		counter.reset();
	}

	@Override
	public void setSize(int w, int h) {
		// Acts only on a real change; with a live view it is rescaled at once, otherwise the size
		// waits for createVideo.
		if(this.width != w || this.height != h) {
			this.width = w;
			this.height = h;
			if(videoPresenterView != null) {
				videoPresenterView.updateRootScale(w, h, 1, 1);
			}
		}
	}
}
