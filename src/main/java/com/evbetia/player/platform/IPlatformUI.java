package com.evbetia.player.platform;

import com.evbetia.player.model.item.WebPopupData;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.animation.IAnimationFactory;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;

import java.io.File;

/**
 * Factory of the platform views used by the presenters ({@link Platform#UI}). Views are created
 * in the context of the given parent but not added to it, except the loading views.
 */
public interface IPlatformUI {

    IContainerView createContainerView(IView parent);

    ITextView createUITextView(IView parent);

    IFileImageView createFileImageView(IView parent);

    IVideoPresenterView createVideoView(IView parent, File media);

    /**
     * Creates the progress view of one model and adds it on top of the parent.
     */
    ILoadingView createLoadingView(IContainerView parent);

    /**
     * Creates the progress view of a screen load and adds it on top of the parent.
     */
    IModelLoadingView createModelLoadingView(IContainerView parent);

    /**
     * Shows a short message over the screen of the given view.
     */
    void showScreenNotification(IView view, String text);

    /**
     * Shows a web page in a popup over the screen of the given view; back or a touch outside
     * closes it, and so do the popup's dismiss settings.
     */
    void showWebPopup(IView view, WebPopupData popup);

    /**
     * Starts the application of an Android package; false when it is not installed.
     */
    boolean openApplication(IView view, String packageName);

    IAnimationFactory createAnimationFactory();

    IPresenterTransition createPresenterTransition();
}
