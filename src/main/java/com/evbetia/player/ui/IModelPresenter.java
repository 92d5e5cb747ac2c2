package com.evbetia.player.ui;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.view.IView;

/**
 * Binds one model to one view and takes part in transitions.
 */
public interface IModelPresenter<Model> extends ITransitionable {

    /**
     * Builds the presenter view for the model; the caller adds it to its parent.
     */
    IView createView(IView parentView, Model model);

    IView createModelView(IView parentView, ModelElement<?> model);

    void update(ModelUpdateInfo<? extends Model> modelUpdate);

    IView getView();

    void setViewError(String viewError);

    String getViewError();

    void clearViewError();

    void setStartTargetTime(long targetStartTime);

    long getStartTargetTime();

    void start();

    void stop();

    void destroy();
}
