/*
 * Binds one model element to a container view and keeps the view in step with it. createView
 * builds the container and feeds the model through update, which is also the listener callback: it
 * moves the model subscription when the source changes, lets the subclass redraw through
 * updateItemView, then refreshes the error box, the loading view and any pending notification.
 * start and stop pair the model subscription with activating and deactivating model updates, and
 * destroy stops and tears the view down. Error text comes from the model first and from a
 * view-level error second, and is shown only while notifications are on.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Model - view creator combined
 * <p>Listens for the model updates
 */
public abstract class ModelPresenterBase<Model extends ModelElement<Model>> extends Loggable implements IModelPresenter<Model>, IModelListener<Model> {

    /**
     * Container created by createView; the error, debug and loading views are all added to it, and
     * it is null before createView and after destroy.
     */
    private IContainerView presenterView;
    private Model model;
    /**
     * Set to the current model at the start of update and reset to null at its end, so subclasses
     * can compare old and new through getOldModel while drawing.
     */
    private Model oldModel;
    IContainerView errorBox;
    private ITextView errorView;
    private ILoadingView loadingView;
    /**
     * Guards against adding the same listener twice; it is cleared on every unsubscribe.
     */
    private boolean isSubscribedToModel = false;
    /**
     * Error raised by this presenter itself, for example from a failing updateItemView; shown only
     * when the model has no error text of its own.
     */
    private String viewError = null;
    long targetStartTime;
    private boolean isStarted;
    protected ModelPresenterState presenterState = new ModelPresenterState(this);
    protected IAppContext appContext = AppContext.getInstance();
    ITextView debugTextView;
    IContainerView debugTextContainer;

    protected ModelPresenterBase() {

    }

    @Override
    public IView createView(IView parentView, Model model) {
        if (isLogTrace()) {
            if (!AppContext.logger().isViewTraceEnabled())
                logTrace("create view on " + model.getClass());
            else
                logTrace("create view on " + model);
        }
        this.presenterView = createPresenterView(parentView);
        // Builds an update carrying the given model and runs it through update, so subscribing,
        // drawing and the status views follow the same path as later changes.
        update(new ModelUpdateInfo<Model>(264, model));
        return presenterView;
    }

    @Override
    public IView createModelView(IView parentView, ModelElement<?> model) {
        // Unchecked cast: a model of another type is not rejected here and fails only where the
        // subclass uses it as Model.
        return createView(parentView, (Model) model);
    }

    @Override
    public void onUpdate(ModelUpdateInfo<? extends Model> modelUpdate) {
        update(modelUpdate);
    }

    /**
     * <p>Called both from the update chain and directly
     */
    @Override
    public void update(ModelUpdateInfo<? extends Model> modelUpdate) {
        if (isLogDebug()) {
            logTrace("update " + modelUpdate);
        }
        oldModel = getModel();
        //re-subscribe
        if (modelUpdate.getSource() != oldModel)
            unsubscribeFromModel();
        model = modelUpdate.getSource();
        if (modelUpdate.getSource() != oldModel)
            subscribeToModel();
        if (modelUpdate.hasUpdate()) {
            try {
                /* implementation dependent */
                updateItemView(modelUpdate);

                // 278: position update
                if (modelUpdate.getUpdateType() == 278) {
                    updatePosition(modelUpdate);
                }
            } catch (Throwable e) {
                appContext.getLogger().error(this, "error updating item view", e);
                setViewError("" + e);
            }
        }
        updateErrorView();
        updateLoadingView();
        String notification = model.getInfoText();
        // Info text is shown once and then cleared on the model; without a presenter view it is
        // kept, so a later update can show it.
        if (!StringUtils.isEmpty(notification) && getPresenterView() != null) {
            showNotificationIfEnabled(notification);
            model.setInfoText(null);
        }
        oldModel = null;
    }

    /**
     * Implementation dependent part
     */
    abstract protected void updateItemView(ModelUpdateInfo<? extends Model> modelUpdate);

    protected void updatePosition(ModelUpdateInfo<? extends Model> modelUpdate) {

    };

    protected void subscribeToModel() {
        if (this.model != null && !isSubscribedToModel) {
            this.model.addModelListener(this);
            isSubscribedToModel = true;
        }
    }

    protected void unsubscribeFromModel() {
        if (this.model != null && isSubscribedToModel) {
            this.model.removeModelListener(this);
        }
        // Reached only when the model field was nulled while still subscribed; the listener can no
        // longer be removed, and the flag is reset anyway.
        if (this.model == null && isSubscribedToModel)  {//require to unsubscribe before blanking
            logError("model set to null without unsubscribing first, memory leak expected!!!");
        }
        isSubscribedToModel = false;
    }

    public Model getModel() {
        return model;
    }

    @Override
    public IView getView() {
        return presenterView;
    }

    protected Model getOldModel() {
        return oldModel;
    }

    protected IContainerView createPresenterView(IView parentView) {
        IContainerView view = Platform.UI.createContainerView(parentView);
        view.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        return view;
    }

    protected IContainerView getPresenterView() {
        return presenterView;
    }

    protected void updateErrorView() {
        String errorText = getModel() != null ? getModel().getErrorText() : null;
        boolean hasErrorText = !StringUtils.isEmpty(errorText);
        // The box appears only when notifications are on and there is model error text or a view
        // error, with model text winning. Otherwise any existing box is removed and both
        // references dropped, so the next error builds a fresh one.
        if ((((getModel() != null) && hasErrorText)
            || this.viewError != null)
            && getAppContext().getSharedStore().isNotifyOn()) {
            if (hasErrorText)
                createErrorView(errorText);
            else
                createErrorView(viewError);
        } else {
            if (errorBox != null) {
                errorBox.removeFromParent();
            }
            errorBox = null;
            errorView = null;
        }
    }

    protected void createErrorView(String errorText) {
        // An existing error view is reused and only its text changes; without one, a new box is
        // built only when the presenter view exists, otherwise nothing is shown.
        ITextView errorView = this.errorView;
        if (errorView == null && presenterView != null) {
            ScaleTransform scale = getModelScale();
            errorView = Platform.UI.createUITextView(presenterView);
            errorView.setTextSize(11f);
            // If the view reports less than the requested 11, the request is scaled by 11 over the
            // reported size: a report of 5.5 leads to setTextSize(22), and a report of 0 uses 2
            // instead, leading to 60.5.
            if (errorView.getTextSize() < 11f) {
                errorView.setTextSize((11f * 11f) / (errorView.getTextSize() > 0 ? errorView.getTextSize() : 2));
            }
            errorView.setTextAlign(ITextView.TextAlignment.CENTER);
            errorView.setTextColor(0xFFCC0000);
            errorView.setPositionAlign(IView.Alignment.CENTER);
            errorView.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
            errorView.setPadding(2, 2, 2, 2, scale);
            errorView.setSingleLine(false);
            errorBox = Platform.UI.createContainerView(presenterView);
            // Corner radius is clamped to the range 2 to 6: a scaled value of 1 becomes 2, and 10
            // becomes 6.
            int radius = Math.min(Math.max(scale.syRound(4), 2), 6);
            errorBox.setRoundedBackgroundColor(Color.getColor(0xFFEFEF, 0.8f), radius, 1, Color.getColor(0xFFAAAA, 1.0f));
            errorBox.addView(errorView);
            errorBox.setPositionAlign(IView.Alignment.CENTER);
            errorBox.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
            presenterView.addView(errorBox);
            this.errorView = errorView;
        }
        if (AppContext.logger().isDebug(this))
            AppContext.logger().debug(this, "creating error view " + errorText);
        if (errorView != null)
            errorView.setContent("\u26A0 " + getSafeMessage(errorText));//warning sign unicode ⚠
    }

    protected void showDebugInfo(String debugInfo, int color) {
        // Non-empty text creates the bottom debug box on first use and afterwards only updates
        // colour and text; empty or null text removes the box, so the next call builds it again.
        if (!StringUtils.isEmpty(debugInfo)) {
            if (debugTextView == null) {
                ScaleTransform scale = getModelScale();
                debugTextView = Platform.UI.createUITextView(presenterView);
                debugTextView.setTextSize(10f);
                debugTextView.setTextAlign(ITextView.TextAlignment.CENTER);
                debugTextView.setPositionAlign(IView.Alignment.CENTER);
                debugTextView.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
                debugTextView.setPadding(5, 5, 5, 5, scale);
                debugTextView.setSingleLine(false);
                debugTextContainer = Platform.UI.createContainerView(presenterView);
                debugTextContainer.setRoundedBackgroundColor(Color.getColor(0xCCCCCC, .4f), 4);
                debugTextContainer.setPositionAlign(IView.Alignment.BOTTOM_CENTER);
                debugTextContainer.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
                debugTextContainer.setMargins(5, 5, 5, 5, scale);
                debugTextContainer.addView(debugTextView);
                presenterView.addView(debugTextContainer);
            }
            debugTextView.setTextColor(color);
            debugTextView.setContent("\uD83D\uDEE0 " + debugInfo);//hammer and wrench unicode 🛠
        } else {
            if (debugTextContainer != null) {
                debugTextContainer.removeFromParent();
                debugTextView = null;
                debugTextContainer = null;
            }
        }
    }

    @Override
    public void setViewError(String viewError) {
        // Compares references, so the error view is refreshed only when a different string object,
        // or null, is given.
        if (this.viewError != viewError) {
            this.viewError = viewError;
            updateErrorView();
        }
    }

    @Override
    public String getViewError() {
        return viewError;
    }

    @Override
    public void clearViewError() {
        this.viewError = null;
        updateErrorView();
    }

    public boolean hasError() {
        return viewError != null || model.hasError();
    }

    public String getError() {
        // Same priority as the error box: the view error first, then the model's own error text.
        if (viewError != null)
            return viewError;
        if (model != null && model.hasError())
            return model.getErrorText();
        return null;
    }

    protected void createLoadingView() {
        if (loadingView == null)
            loadingView = Platform.UI.createLoadingView(getPresenterView());
    }

    protected void removeLoadingView() {
        if (loadingView != null)
            loadingView.removeFromParent();
        loadingView = null;
    }

    protected void updateLoadingView() {
        // The loading view stays while the model is neither loaded nor failed; a model error
        // removes it even if loading is incomplete.
        if (!model.isLoadComplete() && !model.hasError()) {
            createLoadingView();
            loadingView.setProgress(model.getDisplayName(), model.getDataSize(), model.getLoadProgress());
        } else
            removeLoadingView();
    }

    public void activateUpdate() {
        model.activateUpdate();
    }

    public void deactivateUpdate() {
        model.deactivateUpdate();
    }

    @Override
    public void setStartTargetTime(long targetStartTime) {
        this.targetStartTime = targetStartTime;
    }

    @Override
    public long getStartTargetTime() {
        return this.targetStartTime;
    }

    @Override
    public void start() {
        subscribeToModel();
        if (!isStarted) {
            if (isLogDebug())
                logTrace("start");
            isStarted = true;
            activateUpdate();
        }
    }

    protected void deactivateOnStop() {
        deactivateUpdate();
    }

    @Override
    public void stop() {
        // Always unsubscribes; deactivation runs through deactivateOnStop, which subclasses can
        // override, and only when started.
        unsubscribeFromModel();
        if (isStarted) {
            if (isLogDebug())
                logTrace("stop");
            deactivateOnStop();
            isStarted = false;
        }
    }

    @Override
    public void destroy() {
        if (isLogDebug())
            logTrace("destroy");
        // stop runs before model is nulled, so the listener is removed from the model instead of
        // being left behind.
        stop();
        if (getPresenterView() != null) {
            presenterView.removeAllViews();
            presenterView.removeFromParent();
            presenterView.dispose();
        }
        presenterView = null;
        model = null;
        oldModel = null;
        errorView  = null;
        loadingView = null;
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener onPreparedListener, TransitionType transitionType, TransitionConf transitionConf) {
        // Only records the prepared flag and listener in presenterState; no transition work is
        // done here.
        presenterState.setPrepared(true);
        presenterState.setOnPreparedListener(onPreparedListener);
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener onSuspendedListener, TransitionType transitionType) {
        presenterState.setSuspended(true);
        presenterState.setOnSuspendedListener(onSuspendedListener);
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        return true;
    }

    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        return true;
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
    }

    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void waitBeforeStart(Runnable runOnStart) {
        // Runs the callback at once on the calling thread; this base class does not wait.
        runOnStart.run();
    }

    protected void showNotification(String text) {
        Platform.UI.showScreenNotification(getPresenterView(), getSafeMessage(text));
    }

    protected void showNotificationIfEnabled(String text) {
        if (isNotifyOn())
            showNotification(text);
    }

    protected String getSafeMessage(String text) {
        return AppContext.getInstance().getSafeMessage(text);
    }

    public boolean isNotifyOn() {
        return getAppContext().getSharedStore().isNotifyOn();
    }

    public IAppContext getAppContext() {
        // Falls back to the singleton when the field is null.
        return appContext == null ? AppContext.getInstance() : appContext;
    }

    public void setTestModel(Model model) {
        // Sets the model directly, without subscribing or updating the view.
        this.model = model;
    }

    public void setViewScreenColor(IRegionView iRegionView) {
        Integer screenColor = getScreenColor();
        if (screenColor != null)
            iRegionView.setBackgroundColor(screenColor | 0xFF000000);
    }

    public Integer getScreenColor() {
        Integer screenColor = appContext.getSharedStore().getScreenColor();
        // A missing shared colour becomes opaque black.
        return screenColor == null ? 0xFF000000 : screenColor;
    }

    public ScaleTransform getModelScale() {
        Model model = getModel();
        // Without a model the default scale from ModelElement is used, so sizing works before the
        // first update and after destroy.
        return model != null ? model.getModelScale() : ModelElement.defaultModelScale;
    }
}
