package com.evbetia.player.ui;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.IView;

/**
 * Top presenter of a played screen. It shows the screen's items through a {@link ScreenPresenter},
 * popups over them, and the load progress of the first load on top until the screen plays.
 */
public class ScreenPlayerPresenter extends ModelPresenterBase<ScreenPlayerModel> {

    final PlaylistItemPopup itemPopup = new PlaylistItemPopup();
    private ScreenPresenter screenPresenter;
    private IModelLoadingView modelLoadingView;

    public ScreenPresenter getScreenPresenter() {
        return screenPresenter;
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends ScreenPlayerModel> modelUpdate) {
        if (screenPresenter == null) {
            IContainerView view = getPresenterView();
            screenPresenter = new ScreenPresenter(this);
            view.addView(screenPresenter.createView(view, getModel().getScreen()));
            if (isStarted()) {
                screenPresenter.start();
            }
            view.addSizeChangeListener((source, width, height) -> itemPopup.updateScreenSize(Math.round(width), Math.round(height)));
        }
    }

    /**
     * Also shows the entries being loaded while the first load has any (the screen presenter calls
     * it again when the screen switches).
     */
    @Override
    protected void updateLoadingView() {
        super.updateLoadingView();
        ScreenPlayerModel model = getModel();
        if (!model.isHideLoading() && !model.getLoadingElementList().isEmpty()) {
            if (modelLoadingView == null) {
                modelLoadingView = Platform.UI.createModelLoadingView(getPresenterView());
            }
            modelLoadingView.setLoadingList(model.getLoadingElementList());
        } else {
            removeModelLoadingView();
        }
    }

    private void removeModelLoadingView() {
        if (modelLoadingView != null) {
            modelLoadingView.removeFromParent();
            modelLoadingView = null;
        }
    }

    /**
     * Width of the laid out view, or of the display before the first layout.
     */
    public int getWidth() {
        PointF size = getView() != null ? getView().getSize() : null;
        return size != null && size.x > 0 ? Math.round(size.x) : getModel().getDisplayWidth();
    }

    public int getHeight() {
        PointF size = getView() != null ? getView().getSize() : null;
        return size != null && size.y > 0 ? Math.round(size.y) : getModel().getDisplayHeight();
    }

    @Override
    public long getTransitionDuration() {
        return -1;
    }

    @Override
    public void start() {
        super.start();
        if (screenPresenter != null) {
            screenPresenter.start();
        }
    }

    @Override
    public void stop() {
        if (screenPresenter != null) {
            screenPresenter.stop();
        }
        super.stop();
    }

    @Override
    public void destroy() {
        IView view = getPresenterView();
        if (view != null) {
            // a hidden screen closes its popup at once, without a transition
            view.setVisible(false);
        }
        itemPopup.close(null);
        if (screenPresenter != null) {
            screenPresenter.destroy();
            screenPresenter = null;
        }
        removeModelLoadingView();
        super.destroy();
    }
}
