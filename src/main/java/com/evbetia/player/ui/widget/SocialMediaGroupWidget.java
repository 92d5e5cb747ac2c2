/*
 * Renders a social media widget model's posts as one multi-line white text view filling the
 * presenter view; the text view is built by the first update that finds a presenter view, and each
 * later update reuses it and replaces its content.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

/**
 * Presenter of a social media widget: its latest posts as text, one paragraph each.
 */
public class SocialMediaGroupWidget<M extends SocialMediaGroupWidgetModel<M>> extends ModelPresenterBase<M> implements IWidget<M> {

    private ITextView postsView;

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends M> modelUpdate) {
        // Without a presenter view there is nowhere to add the text view, so the update is
        // dropped.
        if (getPresenterView() == null) {
            return;
        }
        if (postsView == null) {
            postsView = Platform.UI.createUITextView(getPresenterView());
            postsView.setTextSize(14f);
            postsView.setTextColor(0xFFFFFFFF);
            postsView.setSingleLine(false);
            postsView.setPositionAlign(IView.Alignment.TOP_LEFT);
            postsView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
            getPresenterView().addView(postsView);
        }
        StringBuilder text = new StringBuilder();
        for (ISocialData post : getModel().getPosts()) {
            // The separator goes before every post except the first: posts ("A", "hi") and (no
            // author, "yo") give "A: hi\n\nyo", and no posts give empty text.
            if (text.length() > 0) {
                text.append("\n\n");
            }
            if (post.getAuthor() != null) {
                text.append(post.getAuthor()).append(": ");
            }
            text.append(post.getText());
        }
        postsView.setContent(text.toString());
    }

    @Override
    public long getTransitionDuration() {
        return -1;
    }
}
