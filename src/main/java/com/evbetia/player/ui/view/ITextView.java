package com.evbetia.player.ui.view;

import com.evbetia.player.model.widget.base.ScaleTransform;

public interface ITextView extends IView {

    enum TextAlignment {
        CENTER
    }

    /**
     * Sets the size in scaled points; {@link #getTextSize()} reports the resulting size in pixels.
     */
    void setTextSize(float size);

    float getTextSize();

    void setTextAlign(TextAlignment alignment);

    void setTextColor(int color);

    /**
     * Padding scaled by the transform like {@link IView#setMargins(float, float, float, float, ScaleTransform)}.
     */
    void setPadding(int left, int top, int right, int bottom, ScaleTransform scale);

    void setSingleLine(boolean singleLine);

    void setContent(String text);
}
