/*
 * Wraps an Android View so the player's platform-neutral IView calls act on it. Position, size,
 * margins and gravity go through the view's layout params, visibility maps onto VISIBLE, INVISIBLE
 * and GONE, and posting and removing callbacks go straight to the view. The constructor stores the
 * bridge in the view's tag, and getParent reads that tag back from the parent view. When the view
 * has no layout params, the layout helpers create FrameLayout.LayoutParams. Click and size
 * listeners are kept in lazily created collections and adapted to a single touch listener and to
 * one layout-change listener each.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridge for {@link android.view.View}.
 */
public class ViewBridge extends Loggable implements IView {
    protected View view;

    public ViewBridge(final View view) {
        super();
        this.view = view;
        // Keeping the bridge in the tag lets a child's getParent find this object from the Android
        // view tree, so other code calling setTag on this view would break that lookup.
        view.setTag(this); //save reference to self in the view's tag
    }

    /**
     * @return The underlying view
     */
    public View getView() {
        return view;
    }

    /**
     * @return view context
     */
    public Context getContext() {
        return view.getContext();
    }

    /**
     * Set alpha of the view.
     *
     * @param alpha 0-1, from totally transparent to opaque.
     */
    public void setAlpha(float alpha) {
        view.setAlpha(alpha);
    }

    @Override
    public void dispose() {
        // Nothing to release on Android.
    }

    /**
     * @return Parent view or null.
     */
    public IContainerView getParent() {
        // The cast requires any parent to be a ViewGroup; any other ViewParent throws
        // ClassCastException here.
        final ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            final Object viewBridge = parent.getTag();
            if (viewBridge instanceof ContainerViewBridge) {
                return (ContainerViewBridge) viewBridge;
            } else {
                //if its not a container view, lets create a new container view bridge for the parent to make sure, we can actually answer the IContainerView
                logError("parent tag is not a view bridge");
                // When the parent's tag holds no ContainerViewBridge, the error is logged and the
                // parent is wrapped in a new ContainerViewBridge, so callers still receive an
                // IContainerView.
                return new ContainerViewBridge(parent);
            }
        } else {
            //no parent
            return null;
        }
    }

    /**
     * Remove view from its parent.
     */
    public void removeFromParent() {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * Prepare view for change.
     *
     * @param onPrepare Callback to run when the view is ready.
     * @return true: view will change immediately.
     */
    public boolean prepare(final Runnable onPrepare) {
        // For android prepare is a "no op" by returning true.
        return true;
    }

    /**
     * Set view position.
     */
    public void setPosition(final float x, final float y) {
        view.setX(x);
        view.setY(y);
    }

    /**
     * Sets the dimensions
     */
    public void setDimensions(float width, float height) {

        // Sizes are rounded to whole pixels, so 10.5 becomes 11. Existing params of any type are
        // edited in place, and setLayoutParams is still called so the view is laid out again.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(Math.round(width), Math.round(height));
        } else {
            params.width = Math.round(width);
            params.height = Math.round(height);
        }
        view.setLayoutParams(params);

    }

    /**
     * Sets the margins of the layout parameters.
     *
     * @param left   New left margin.
     * @param top    New top margin.
     * @param right  New right margin.
     * @param bottom New bottom margin.
     * @see android.widget.FrameLayout.LayoutParams#setMargins(int, int, int, int)
     */
    public void setMargins(float left, float top, float right, float bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        ViewGroup.MarginLayoutParams marginParams = null;
        // Only MarginLayoutParams can hold margins. Params of any other type are left unchanged
        // and reported by the log call below.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            marginParams = (ViewGroup.MarginLayoutParams) params;
        } else if (params == null) {
            //no layout params, meaning the image should fill the parent
            marginParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (marginParams != null) {
            // Each margin is rounded with Math.round, which rounds halves up: 2.4 becomes 2 and
            // -0.5 becomes 0.
            marginParams.setMargins(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
            view.setLayoutParams(marginParams);
        } else {
            logError("can't set margins to layout params " + params);
        }
    }

    @Override
    public boolean post(Runnable action) {
        return view.post(action);
    }

    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        return view.postDelayed(action, delayMillis);
    }

    @Override
    public boolean removeCallbacks(Runnable action) {
        return view.removeCallbacks(action);
    }

    /**
     * Missing params fall back to MATCH_PARENT FrameLayout params, as in setMargins. Only
     * FrameLayout and LinearLayout params have a gravity field; any other type is logged but still
     * passed back to setLayoutParams.
     */
    protected void setLayoutGravity(int gravity) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            //no layout params, meaning the image should fill the parent
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        //depending on the type we set the gravitiy field
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        } else if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = gravity;
        } else {
            logError("can't assign gravitiy in " + params);
        }
        view.setLayoutParams(params);
    }

    @Override
    public void setPositionAlign(Alignment alignment) {
        setLayoutGravity(alignToGravity(alignment));
    }

    public static int alignToGravity(Alignment alignment) {
        // CENTER is answered before the switch with Gravity.CENTER, which is the same bit
        // combination the switch's CENTER case would return.
        if (Alignment.CENTER.equals(alignment)) {
            return Gravity.CENTER;
        }
        // Switching on a null enum throws NullPointerException, so null is sent to NO_GRAVITY
        // instead.
        if (null != alignment) {
            switch (alignment) {

                //Top Left 	Top Center 	Top Right

                case TOP_LEFT:
                    return Gravity.TOP | Gravity.LEFT;
                case TOP_CENTER:
                    return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                case TOP_RIGHT:
                    return Gravity.TOP | Gravity.RIGHT;

                //Center Left 	Center 	Center Right

                case CENTER_LEFT:
                    return Gravity.CENTER_VERTICAL | Gravity.LEFT;
                case CENTER:
                    return Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                case CENTER_RIGHT:
                    return Gravity.CENTER_VERTICAL | Gravity.RIGHT;

                //Bottom Left 	Bottom Center 	Bottom Right

                case BOTTOM_LEFT:
                    return Gravity.BOTTOM | Gravity.LEFT;
                case BOTTOM_CENTER:
                    return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                case BOTTOM_RIGHT:
                    return Gravity.BOTTOM | Gravity.RIGHT;
                default:
                    return Gravity.NO_GRAVITY;
            }
        } else {
            return Gravity.NO_GRAVITY;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding only turns VISIBLE into INVISIBLE, so a GONE view stays GONE and its displayed
        // state is kept. Showing always forces VISIBLE, which also undoes GONE.
        if (!visible) {
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.INVISIBLE);
            }
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isDisplayed() {
        return view.getVisibility() != View.GONE;
    }

    @Override
    public void setDisplayed(boolean displayed) {
        if (displayed) {
            // Displaying only restores a GONE view, so an INVISIBLE view stays invisible. Hiding
            // uses GONE, so the view takes no layout space.
            if (view.getVisibility() == View.GONE) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
    }

    @Override
    public void setUnrestrictedMargins() {
        //set very large negative margins
        setMargins(0, 0, -1073741824, -1073741824);
        // Moving the pivot to 0,0 makes later setScale calls grow the view from its top-left
        // corner instead of its center.
        view.setPivotX(0);
        view.setPivotY(0);
    }

    @Override
    public void setIsOverlay() {
        // No overlay layer handling on Android.
    }

    @Override
    public void bringToFront() {
        view.bringToFront();
    }

    /**
     * Created on the first addOnClickListener call, which is also when the touch listener is
     * installed. That call replaces any other View.OnTouchListener on this view. Once the last
     * listener is removed, the installed touch listener stays and returns false.
     */
    List<OnClickListener> onClickListeners;

    @Override
    public void addOnClickListener(OnClickListener listener) {
        if (onClickListeners == null) {
            onClickListeners = new ArrayList<>(1);
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Runs for every MotionEvent the view receives, so down, move and up each
                    // reach the listeners. Coordinates are relative to the view.
                    TouchEvent touchEvent = new TouchEvent(ViewBridge.this, motionEvent.getX(), motionEvent.getY());
                    boolean consumed = false;
                    // Iterating over a copy lets a listener add or remove listeners during
                    // dispatch without a ConcurrentModificationException. Every listener is called
                    // even after one consumes the event, and the event counts as consumed if any
                    // listener returns true.
                    OnClickListener[] onClickListenerArray = onClickListeners.toArray(new OnClickListener[onClickListeners.size()]);
                    for (OnClickListener listener : onClickListenerArray) {
                        if (listener.onClick(touchEvent)) consumed = true;
                    }

                    return consumed;
                }
            });
        }

        onClickListeners.add(listener);
    }

    @Override
    public void removeOnClickListener(OnClickListener listener) {
        if (onClickListeners != null) onClickListeners.remove(listener);
    }


    private Map<SizeChangeListener, View.OnLayoutChangeListener> layoutListeners;

    @Override
    public void addSizeChangeListener(SizeChangeListener listener) {
        // Layout passes that only move the view are filtered out. For example, left 0→10 with
        // right 100→110 keeps the width at 100 and gives no callback; only a change in width or
        // height notifies.
        View.OnLayoutChangeListener onLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            int oldWidth = oldRight - oldLeft;
            int oldHeight = oldBottom - oldTop;
            if ((oldWidth != width) || (oldHeight != height)) {
                //size has changed
                listener.onSizeChange(this, width, height);
            }
        };
        if (layoutListeners == null) layoutListeners = new HashMap<SizeChangeListener, View.OnLayoutChangeListener>();
        // The map is keyed by listener. Adding the same listener twice replaces its entry, but
        // both layout listeners stay attached to the view, and remove detaches only the most
        // recent one.
        layoutListeners.put(listener, onLayoutChangeListener);
        view.addOnLayoutChangeListener(onLayoutChangeListener);
    }

    @Override
    public void removeSizeChangeListener(SizeChangeListener listener) {
        if (layoutListeners != null) {
            View.OnLayoutChangeListener removed = layoutListeners.remove(listener);
            view.removeOnLayoutChangeListener(removed);
        }

    }

    @Override
    public PointF getSize() {
        // The size comes from the last layout bounds, so it is 0 by 0 before the first layout and
        // ignores scale.
        return new PointF(
                view.getRight() - view.getLeft(),
                view.getBottom() - view.getTop());
    }

    /**
     * FIT_START maps to LEFT and FIT_END to RIGHT; every other value centers. A null argument
     * throws NullPointerException from the switch.
     */
    public static int scaleTypeToGravityX(ScaleAlignment scaleType) {
        switch (scaleType) {
            case FIT_START:
                return Gravity.LEFT;
            case FIT_END:
                return Gravity.RIGHT;
        }
        return Gravity.CENTER_HORIZONTAL;
    }

    public static int scaleTypeToGravityY(ScaleAlignment scaleType) {
        switch (scaleType) {
            case FIT_START:
                return Gravity.TOP;
            case FIT_END:
                return Gravity.BOTTOM;
        }
        return Gravity.CENTER_VERTICAL;
    }

    public static int scaleTypeToGravity(ScaleAlignment scaleTypeH, ScaleAlignment scaleTypeV) {
        // For example, FIT_START horizontally and FIT_END vertically give LEFT | BOTTOM.
        return scaleTypeToGravityX(scaleTypeH) | scaleTypeToGravityY(scaleTypeV);
    }
}
