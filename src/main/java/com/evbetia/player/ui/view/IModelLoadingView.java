package com.evbetia.player.ui.view;

import com.evbetia.player.model.ModelLoadInfo;

import java.util.List;

/**
 * Load progress of a whole screen: a count and the entries being loaded.
 */
public interface IModelLoadingView extends IView {
    void setLoadingList(List<ModelLoadInfo> loadList);
}
