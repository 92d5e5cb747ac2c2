/*
 * Shows one image file as a playlist item. On each update, once loading is complete and no view
 * exists yet, it creates a file image view and starts decoding. Load success clears the view error
 * and load failure sets it. The elapsed time from start to stop is reported as one play.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.io.File;

/**
 * Presenter for an image item. The image view is built once the file is loaded; the time the item
 * was shown is reported as one play when it stops.
 */
public class PhotoItemPresenter extends PlaylistItemPresenter<PhotoItem> implements IFileImageView.IImageLoadListener {

    /**
     * Prefix of the error shown when the item has no media file, followed by the item's display
     * name.
     */
    public static final String ERROR_NO_MEDIA = "no media loaded";

    /**
     * Stays null until createImage builds it. Once set, later updates do not build it again.
     */
    IFileImageView imageView;
    /**
     * Time from elapsedRealtime when the current play began, set only on a start from the stopped
     * state.
     */
    long playStart;

    public PhotoItemPresenter(ScreenPresenter screenPresenter) {
        super(screenPresenter);
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends PhotoItem> modelUpdate) {
        // While the media file is missing, imageView stays null, so each later update calls
        // createImage again and sets the error again.
        if (imageView == null && getModel().isLoadComplete())
            createImage();
    }

    protected void createImage() {
        PhotoItem photo = getModel();
        File mediaFile = photo.getMedia();
        if (mediaFile == null) {
            setViewError(ERROR_NO_MEDIA + " " + photo.getDisplayName());
            return;
        }
        imageView = Platform.UI.createFileImageView(getView());
        imageView.setImageLoadListener(this);
        // The X scale type takes precedence, and the Y scale type is used only when X is null.
        ScaleAlignment scale = photo.getScaleTypeX() != null ? photo.getScaleTypeX() : photo.getScaleTypeY();
        imageView.setScaleType(scale);
        getPresenterView().addView(imageView);
        // Before the first layout the size is 0 x 0 and the image is decoded to the view's size.
        PointF size = getPresenterView().getSize();
        imageView.loadImage(mediaFile.getAbsolutePath(), (int) size.x, (int) size.y, false);
    }

    @Override
    public void onSuccess(IFileImageView view) {
        // Removes any error shown earlier, such as the one set by onFailure.
        clearViewError();
    }

    @Override
    public void onFailure(IFileImageView view, String message) {
        String error = "Playlist item " + getModel().getOrderKey() + ": could not show image (" + message + ")";
        logError(error);
        setViewError(error);
    }

    @Override
    public void start() {
        // A repeated start keeps the first timestamp. For example, a start at 10000 ms and a stop
        // at 25000 ms report 15000 ms as one play.
        if (!isStarted())
            playStart = Platform.INSTANCE.elapsedRealtime();
        super.start();
    }

    @Override
    public void stop() {
        // A stop without a matching start reports nothing.
        if (isStarted())
            reportPlay(Platform.INSTANCE.elapsedRealtime() - playStart);
        super.stop();
    }

    private void reportPlay(long time) {
        PhotoItem photo = getModel();
        ImpressionData impressionData = photo.getImpressionData();
        // Reporting requires the impression data to allow it after the presenter's play-report
        // setting is applied, and it also needs a screen presenter.
        impressionData.enablePlayCount(isPlayReportEnabled());
        if (impressionData.isReportingEnabled() && screenPresenter != null)
            screenPresenter.reportItemPlay(photo.getPlaylistKey(), photo.getMediaKey(), time, 1, impressionData);
    }

    @Override
    public void destroy() {
        // Releases the image view before the base presenter is destroyed.
        if (imageView != null) {
            imageView.destroy();
            imageView = null;
        }
        super.destroy();
    }
}
