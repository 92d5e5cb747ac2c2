/*
 * Platform-neutral contract for UI views. It defines alignment bit masks, size-change and click
 * listeners, a touch event holder, and operations for position, size, visibility, margins and
 * posting runnables. The default setMargins overload converts margins through a ScaleTransform and
 * then calls the abstract four-value setMargins.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.ui.graphics.PointF;

public interface IView {
	
	/**
	 * Vertical masks take the second byte (VMASK) and horizontal ones the low byte (HMASK), e.g.
	 * TOP_LEFT is 0x100|1 = 0x101, BOTTOM_LEFT is 0x200|1 = 0x201 and CENTER is 0x400|4 = 0x404.
	 */
	int BOTTOM_MASK = 0x200;

	int LEFT_MASK = 1;
	int TOP_MASK = 0x100;
	/**
	 * Has the same value as VCENTER_MASK, so CENTER_LEFT is 0x401 and CENTER_RIGHT is 0x402, both
	 * centred vertically.
	 */
	int CENTER_MASK = 0x400;
	int RIGHT_MASK = 2;
	int VCENTER_MASK = 0x400;
	int HCENTER_MASK = 4;

	/**
	 * ANDing an alignment value with VMASK gives its vertical part and with HMASK its horizontal
	 * part; for example, BOTTOM_RIGHT 0x202 gives 0x200 and 2.
	 */
	int VMASK = 0x0000FF00;
	int HMASK = 0x000000FF;

	/**
	 * Negative sentinels, so they cannot clash with a real size of zero or more.
	 */
	int WRAP_CONTENT = -2;
	int MATCH_PARENT = -1;

	public enum Alignment {
        TOP_LEFT(     TOP_MASK | LEFT_MASK ),
        BOTTOM_LEFT(     BOTTOM_MASK | LEFT_MASK),
        CENTER_LEFT(CENTER_MASK | LEFT_MASK),
        
        TOP_RIGHT(TOP_MASK    | RIGHT_MASK ),
        BOTTOM_RIGHT(BOTTOM_MASK   | RIGHT_MASK),
        CENTER_RIGHT( CENTER_MASK   | RIGHT_MASK),
        
        TOP_CENTER(TOP_MASK | HCENTER_MASK ),
        BOTTOM_CENTER(BOTTOM_MASK |    HCENTER_MASK ),
        CENTER(             HCENTER_MASK | VCENTER_MASK),
        /**
         * Has no bit set under either VMASK or HMASK.
         */
        NONE(0),
        ;;
        private Alignment(int value) {
        	this.value=value;
        }
        
		public int maskValue() {
			return value;
		}
		
    	int value;
        
    }
	
	public interface SizeChangeListener {
		void onSizeChange(IView source,float width,float height);
	}
	
	public interface OnClickListener {
		boolean onClick(TouchEvent e);
	}
	
	public boolean prepare(Runnable onPrepare);

	public void addOnClickListener(OnClickListener onClickListener);

	public void removeOnClickListener(OnClickListener onClickListener);
	
	public void addSizeChangeListener(SizeChangeListener listener);
	
	public void removeSizeChangeListener(SizeChangeListener listener);
	
	public void bringToFront();

	public void dispose();
	
	public void removeFromParent();
	
	public void setAlpha(float alpha);

	public void setPosition(float x,float y);
	
	public void setPositionAlign(Alignment a);
	
	public void setScale(float factorx,float factory);
	
	public void setDimensions(float width,float height);
	
	public void setVisible(boolean visible);
	
	public boolean isVisible();
	
	public void setIsOverlay();
	
	public PointF getSize();

	public IContainerView getParent();
	
	public class TouchEvent {
		
		/**
		 * Holds the source view and the touch coordinates; the view is only reachable within the
		 * package because it has no getter.
		 */
		public TouchEvent(IView v,float x,float y) {
			this.view=v;
			this.x=x;
			this.y=y;
		}

		IView view;
		
		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		float x;
		
		float y;
		
	};
	
	default public void setMargins(float l,float t,float r,float b,ScaleTransform xf) {
		// With a scaling transform, the left and right margins pass through sx and the top and
		// bottom margins through sy; a null transform or one without scale passes the raw values.
		if (xf!=null && xf.hasScale()) {
			setMargins(xf.sx(l), xf.sy(t), xf.sx(r), xf.sy(b));
		} else {
			setMargins(l,t,r,b);
		}
	}
	
	public void setMargins(float l,float t,float r,float b);

	public void setUnrestrictedMargins();

	public boolean postDelayed(Runnable runnable,long millis);
	
	public boolean post(Runnable runnable);
	
	public boolean removeCallbacks(Runnable runnable);

	public boolean isDisplayed();

	public void setDisplayed(boolean b);


}
