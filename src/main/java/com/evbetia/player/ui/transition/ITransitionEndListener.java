package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.IModelPresenter;

public interface ITransitionEndListener {
    /**
     * @param viaBackground true when the transition went through the transition background
     */
    void onTransitionEnd(IModelPresenter<?> from, IModelPresenter<?> to, long elapsedMs, boolean viaBackground);
}
