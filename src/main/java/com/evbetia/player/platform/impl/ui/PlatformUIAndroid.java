/*
 * Creates the Android views behind the platform-neutral view interfaces, each native view wrapped
 * in a bridge and built with the Context of the parent's ViewBridge. It also shows toasts and web
 * popups and starts other applications, posting its UI work to the main looper. Video is played by
 * VideoViewBridge: a MediaPlayer is created and prepared in init, playback starts once both start
 * has been asked for and prepare has finished, and stop releases the player. Layout of the video
 * inside its frame is done by VideoFrame from the video's size, the root size and the scale type.
 */
package com.evbetia.player.platform.impl.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.model.item.WebPopupData;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.platform.IPlatformUI;
import com.evbetia.player.platform.impl.ui.animation.AnimationFactoryAndroid;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.ModelLoadingView;
import com.evbetia.player.platform.impl.ui.view.fileimage.GlideFileImageView;
import com.evbetia.player.platform.impl.ui.view.video.VideoLoopMode;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.transition.animation.IAnimationFactory;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.TimeCounter;
import com.powerportalz.android.player.R;

import java.io.File;

/**
 * Android views for the presenters. Views are created in the context of their parent view.
 */
public class PlatformUIAndroid implements IPlatformUI {

    /** background of the screen transitions that pass through a background */
    private static final int TRANSITION_BACKGROUND = 0xFF000000;

    /**
     * Every IView given to this class must be a ViewBridge; any other implementation fails here
     * with a ClassCastException.
     */
    private static Context context(IView parent) {
        return ((ViewBridge) parent).getContext();
    }

    @Override
    public IContainerView createContainerView(IView parent) {
        return new ContainerViewBridge(new FrameLayout(context(parent)));
    }

    @Override
    public ITextView createUITextView(IView parent) {
        return new TextViewBridge(new TextView(context(parent)));
    }

    @Override
    public IFileImageView createFileImageView(IView parent) {
        // The Glide-backed view supplies its own bridge, so the image view and its IFileImageView
        // interface stay tied to one object.
        return new GlideFileImageView(context(parent)).getFileImageViewBridge();
    }

    @Override
    public IVideoPresenterView createVideoView(IView parent, File media) {
        IAndroidAppContext appContext = AndroidAppContext.getInstance();
        // The transition and loop modes are app-wide settings read at creation, so one video view
        // keeps them for its whole life.
        return new VideoViewBridge(context(parent), media, appContext.getVideoTransitionMode(), appContext.getVideoLoopMode());
    }

    @Override
    public ILoadingView createLoadingView(IContainerView parent) {
        // The loading view fills its parent and is added on top of the existing children, because
        // it is added last.
        LoadingViewBridge loadingView = new LoadingViewBridge(new ModelLoadingView(context(parent)));
        loadingView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        parent.addView(loadingView);
        return loadingView;
    }

    @Override
    public IModelLoadingView createModelLoadingView(IContainerView parent) {
        // Same layout as createLoadingView, but the ModelLoadingView exposes itself through its
        // own bridge instead of a LoadingViewBridge.
        IModelLoadingView loadingView = new ModelLoadingView(context(parent)).getModelLoadingViewBridge();
        loadingView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        parent.addView(loadingView);
        return loadingView;
    }

    @Override
    public void showScreenNotification(IView view, String text) {
        Context context = context(view);
        // Posting to the main looper lets callers on any thread show the toast, since toasts must
        // be created on a thread with a Looper.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    @Override
    public void showWebPopup(IView view, WebPopupData popup) {
        Context context = context(view);
        WebView webView = new WebView(context);
        Dialog dialog = new Dialog(context);
        // Both dismiss timers run on the main looper, where the dialog was shown, and their delays
        // are in milliseconds.
        Handler handler = new Handler(Looper.getMainLooper());
        // links open in the popup; a page whose URL matches the dismiss pattern closes it
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView page, String url) {
                if (popup.dismissRegEx != null && popup.dismissRegEx.matcher(url).matches()) {
                    // A null dismissUrlDelay dismisses the popup as soon as the main looper runs
                    // the posted task.
                    handler.postDelayed(dialog::dismiss, popup.dismissUrlDelay != null ? popup.dismissUrlDelay : 0);
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(popup.url);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(webView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The popup takes 90% of the root view in each direction: a 1920x1080 root gives a
        // 1728x972 window, using integer division.
        View root = ((ViewBridge) view).getView().getRootView();
        dialog.getWindow().setLayout(root.getWidth() * 9 / 10, root.getHeight() * 9 / 10);
        // The fixed dismiss timer starts once the dialog is shown and runs alongside the URL-based
        // dismiss.
        if (popup.dismissDelay != null) {
            handler.postDelayed(dialog::dismiss, popup.dismissDelay);
        }
    }

    @Override
    public boolean openApplication(IView view, String packageName) {
        Context context = context(view);
        // A null package gives false without a lookup; getLaunchIntentForPackage returns null when
        // the package is absent or has no launcher activity, which also gives false.
        Intent intent = packageName != null ? context.getPackageManager().getLaunchIntentForPackage(packageName) : null;
        if (intent == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public IAnimationFactory createAnimationFactory() {
        return new AnimationFactoryAndroid();
    }

    @Override
    public IPresenterTransition createPresenterTransition() {
        return new PresenterTransitionAndroid(TRANSITION_BACKGROUND);
    }

    static class TextViewBridge extends ViewBridge implements ITextView {
        final TextView textView;

        TextViewBridge(TextView textView) {
            super(textView);
            this.textView = textView;
        }

        @Override
        public void setTextSize(float size) {
            textView.setTextSize(size);
        }

        @Override
        public float getTextSize() {
            return textView.getTextSize();
        }

        @Override
        public void setTextAlign(TextAlignment alignment) {
            // Only CENTER changes the gravity; for any other alignment the TextView keeps its
            // current gravity.
            if (TextAlignment.CENTER.equals(alignment)) {
                textView.setGravity(Gravity.CENTER);
            }
        }

        @Override
        public void setTextColor(int color) {
            textView.setTextColor(color);
        }

        @Override
        public void setPadding(int left, int top, int right, int bottom, ScaleTransform scale) {
            // With a scale set, horizontal paddings go through sx and vertical ones through sy,
            // each rounded to whole pixels; otherwise the values are used as given.
            if (scale != null && scale.hasScale()) {
                textView.setPadding(Math.round(scale.sx(left)), Math.round(scale.sy(top)), Math.round(scale.sx(right)), Math.round(scale.sy(bottom)));
            } else {
                textView.setPadding(left, top, right, bottom);
            }
        }

        @Override
        public void setSingleLine(boolean singleLine) {
            textView.setSingleLine(singleLine);
        }

        @Override
        public void setContent(String text) {
            textView.setText(text);
        }
    }

    /**
     * Progress of one model in the first entry of the loading layout.
     */
    static class LoadingViewBridge extends ViewBridge implements ILoadingView {

        LoadingViewBridge(ModelLoadingView view) {
            super(view);
        }

        @Override
        public void setProgress(String name, long dataSize, long loadProgress) {
            // The views are looked up by tag in the ModelLoadingView layout, so the first entry's
            // tags must stay as written there.
            TextView label = view.findViewWithTag("tvLabelLoadingEntry1");
            TextView progressLabel = view.findViewWithTag("tvProgressLabelLoadingEntry1");
            ProgressBar progressBar = view.findViewWithTag("pbLoadingEntry1");
            ((TextView) view.findViewById(R.id.tvLoading)).setText("Loading");
            label.setText(name);
            // A known size and a non-negative progress give a determinate bar on a 0 to 1000 scale
            // for finer steps than percent.
            if (dataSize > 0 && loadProgress >= 0) {
                progressBar.setIndeterminate(false);
                progressBar.setMax(1000);
                // Integer division: dataSize 2048 and loadProgress 512 give a bar value of 250 and
                // the label "25%".
                progressBar.setProgress((int) (1000 * loadProgress / dataSize));
                progressLabel.setText((100 * loadProgress / dataSize) + "%");
            } else {
                progressBar.setIndeterminate(true);
                // A negative progress marks a queued load; otherwise the loaded bytes are shown in
                // whole kilobytes, so 3072 bytes show as "3Kb".
                progressLabel.setText(loadProgress < 0 ? "Queued" : (loadProgress / 1024) + "Kb");
            }
            label.setVisibility(View.VISIBLE);
            progressLabel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lays its video view out in the frame's (or the root's) size: stretched for FIT_XY, else in
     * the video's proportions aligned by the gravity of its layout params.
     */
    static class VideoFrame extends FrameLayout {
        /**
         * Video size as reported by MediaPlayer; 0 until known, in which case the child fills the
         * frame.
         */
        int videoWidth;
        int videoHeight;
        /**
         * Root size in pixels after scaling; when above 0 it replaces the size given by the
         * parent's measure specs.
         */
        int rootWidth;
        int rootHeight;
        boolean stretch;

        VideoFrame(Context context) {
            super(context);
        }

        void setScaleType(ScaleAlignment alignH, ScaleAlignment alignV) {
            // FIT_XY on either axis stretches the video to the full frame; the gravity from both
            // alignments places a non-stretched video.
            stretch = alignH == ScaleAlignment.FIT_XY || alignV == ScaleAlignment.FIT_XY;
            for (int i = 0; i < getChildCount(); i++) {
                ((LayoutParams) getChildAt(i).getLayoutParams()).gravity = ViewBridge.scaleTypeToGravity(alignH, alignV);
            }
            requestLayout();
        }

        void setVideoSize(int width, int height) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }

        void setRootSize(int width, int height) {
            rootWidth = width;
            rootHeight = height;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The frame always measures itself to the full width and height, while only its child
            // takes the video's proportions.
            int width = rootWidth > 0 ? rootWidth : MeasureSpec.getSize(widthMeasureSpec);
            int height = rootHeight > 0 ? rootHeight : MeasureSpec.getSize(heightMeasureSpec);
            int videoViewWidth = width;
            int videoViewHeight = height;
            if (!stretch && videoWidth > 0 && videoHeight > 0) {
                // The smaller of the two ratios keeps the whole video visible: a 1080x1920 frame
                // and a 1920x1080 video give scale 0.5625 and a child of 1080x608 (607.5 rounded),
                // placed by its gravity.
                float scale = Math.min((float) width / videoWidth, (float) height / videoHeight);
                videoViewWidth = Math.round(videoWidth * scale);
                videoViewHeight = Math.round(videoHeight * scale);
            }
            for (int i = 0; i < getChildCount(); i++) {
                // EXACTLY specs override the child's MATCH_PARENT layout params, so the child
                // takes the computed size.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(videoViewWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(videoViewHeight, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Plays a video file through MediaPlayer on a TextureView, which is animated like any view, or
     * on a SurfaceView, which can not be faded (transition modes OFF and BACKGROUND). The player is
     * prepared by init and released by stop; start waits for the prepare if needed.
     */
    static class VideoViewBridge extends ViewBridge implements IVideoPresenterView, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

        final VideoFrame frame;
        final File media;
        final boolean isTextureView;
        final VideoLoopMode loopMode;
        /**
         * Started at each startPlay and handed to the listener at each play end, so it times each
         * play separately.
         */
        final TimeCounter counter = new TimeCounter();
        MediaPlayer player;
        Surface surface;
        IVideoPlayerListener listener;
        float volume = 1f;
        /**
         * isPrepared and isStartRequested are set in either order; whichever of onPrepared and
         * start comes second starts the play, and isPlaying keeps start from starting it twice.
         */
        boolean isPrepared;
        boolean isStartRequested;
        boolean isPlaying;

        VideoViewBridge(Context context, File media, VideoTransitionMode transitionMode, VideoLoopMode loopMode) {
            super(new VideoFrame(context));
            this.frame = (VideoFrame) view;
            this.media = media;
            this.loopMode = loopMode;
            // Any transition mode other than OFF or BACKGROUND uses a TextureView; the choice is
            // fixed for the life of the view.
            isTextureView = transitionMode != VideoTransitionMode.OFF && transitionMode != VideoTransitionMode.BACKGROUND;
            View videoView = isTextureView ? createTextureView(context) : createSurfaceView(context);
            frame.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }

        private View createTextureView(Context context) {
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    // The surface may appear before or after init; setSurface stores it so that
                    // init can attach it to a player created later.
                    setSurface(new Surface(surfaceTexture));
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // The Surface wrapped around the texture was created here, so it is released
                    // here after it is detached from the player.
                    Surface old = surface;
                    setSurface(null);
                    if (old != null)
                        old.release();
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                }
            });
            return textureView;
        }

        private View createSurfaceView(Context context) {
            SurfaceView surfaceView = new SurfaceView(context);
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    setSurface(holder.getSurface());
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // The SurfaceHolder owns this Surface, so it is only detached from the player
                    // and not released.
                    setSurface(null);
                }
            });
            return surfaceView;
        }

        /**
         * The current surface is kept even without a player, so that init and a reset player can
         * get it again.
         */
        private void setSurface(Surface surface) {
            this.surface = surface;
            if (player != null)
                player.setSurface(surface);
        }

        @Override
        public void setPlayListener(IVideoPlayerListener listener) {
            this.listener = listener;
        }

        @Override
        public void setScaleType(ScaleAlignment alignH, ScaleAlignment alignV) {
            frame.setScaleType(alignH, alignV);
        }

        @Override
        public void setVolume(float volume) {
            this.volume = volume;
            if (player != null)
                player.setVolume(volume, volume);
        }

        @Override
        public void setRootScale(int width, int height, float scaleX, float scaleY) {
            // The root size is scaled before layout: width 1920 with scaleX 0.5 gives a root width
            // of 960 pixels.
            frame.setRootSize(Math.round(width * scaleX), Math.round(height * scaleY));
        }

        @Override
        public void updateRootScale(int width, int height, float scaleX, float scaleY) {
            setRootScale(width, height, scaleX, scaleY);
        }

        @Override
        public void init() {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnVideoSizeChangedListener(this);
            // Only LOOPING lets MediaPlayer loop by itself; with looping set, MediaPlayer does not
            // call onCompletion.
            player.setLooping(loopMode == VideoLoopMode.LOOPING);
            player.setVolume(volume, volume);
            if (surface != null)
                player.setSurface(surface);
            // init must run before start for play to happen, and again after stop, since stop
            // releases the player and sets it to null.
            prepare();
        }

        private void prepare() {
            try {
                player.setDataSource(media.getAbsolutePath());
                player.prepareAsync();
            } catch (Exception e) {
                onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            isPrepared = true;
            if (listener != null)
                listener.onPrepared();
            // A start requested before the prepare finished is carried out here.
            if (isStartRequested)
                startPlay();
        }

        @Override
        public void beforeStart() {
            if (listener != null)
                listener.onBeforeStart();
        }

        @Override
        public void start() {
            isStartRequested = true;
            if (isPrepared && !isPlaying)
                startPlay();
        }

        private void startPlay() {
            player.start();
            isPlaying = true;
            counter.start();
            if (listener != null)
                listener.onPlayStarting(player.getVideoWidth(), player.getVideoHeight());
        }

        /**
         * Each finished play is reported, then the video is played again as the loop mode says.
         */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            isPlaying = false;
            if (listener != null)
                listener.onPlayEnd(counter);
            // RESET_PREPARE sets the player up again from the file; the later onPrepared starts
            // play again because isStartRequested is still true.
            if (loopMode == VideoLoopMode.RESET_PREPARE) {
                isPrepared = false;
                // reset clears the data source and the surface, so the surface is set again before
                // prepare.
                player.reset();
                if (surface != null)
                    player.setSurface(surface);
                prepare();
            } else {
                // Any other loop mode rewinds and starts again at once, and the counter begins a
                // new play.
                player.seekTo(0);
                startPlay();
            }
        }

        /**
         * A failed prepare still counts as prepared, so a waiting transition goes on and shows the
         * error.
         */
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            isPlaying = false;
            if (listener != null) {
                listener.onPlayError("MediaPlayer error " + what + ", " + extra, what, extra);
                if (!isPrepared)
                    listener.onPrepared();
            }
            // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
            // after it.
            return true;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            frame.setVideoSize(width, height);
        }

        /**
         * A running play is reported before the player is released.
         */
        @Override
        public void stop() {
            // Cleared first so that no prepare callback can start play after stop.
            isStartRequested = false;
            if (player != null) {
                if (isPlaying && listener != null)
                    listener.onPlayEnd(counter);
                isPlaying = false;
                // Both flags are cleared so that init, which creates a new player, starts from a
                // fresh state.
                isPrepared = false;
                player.release();
                player = null;
            }
        }

        @Override
        public void beforeTransitionFrom(TransitionType type) {
            // Nothing to do: the video keeps its view until it is stopped.
        }

        @Override
        public void beforeTransitionTo(TransitionType type) {
            // Nothing to do: the video view is shown as it is.
        }

        @Override
        public void suspend(boolean pause) {
            // The player is paused only when asked and playing, while the listener hears of every
            // suspend.
            if (pause && player != null && isPlaying)
                player.pause();
            if (listener != null)
                listener.onSuspended();
        }

        @Override
        public boolean canTransitTo() {
            // Only a TextureView can be animated, so both directions of a transition are allowed
            // only with it.
            return isTextureView;
        }

        @Override
        public boolean canTransitFrom(boolean suspend) {
            return isTextureView;
        }
    }
}
