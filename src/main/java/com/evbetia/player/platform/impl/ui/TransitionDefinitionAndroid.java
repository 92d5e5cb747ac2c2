/*
 * Supplies Android alpha-fade animations for transition definitions, filling the base definition's
 * in and out slots and offering static builders that presenters and containers can reuse. Without
 * an explicit duration each fade lasts 1000 ms, and each call builds a new animation wrapped in
 * AnimationAndroid.
 */
package com.evbetia.player.platform.impl.ui;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.evbetia.player.platform.impl.ui.animation.AnimationAndroid;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionDefinitionBase;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.transition.animation.IAnimation;

public class TransitionDefinitionAndroid extends TransitionDefinitionBase {
	
	public TransitionDefinitionAndroid(TransitionType type,TransitionConf conf) {
		super(type,conf);
	}

	@Override
	public void createDefaultInAnimation() {
		this.createDefaultInAnimation(1000);
	}

	@Override
	public void createDefaultInAnimation(long duration) {
		animationIn = createDefaultAnimation_In(duration);		
	}

	@Override
	public void createDefaultOutAnimation() {
		this.createDefaultOutAnimation(1000);
	}

	@Override
	public void createDefaultOutAnimation(long duration) {
		animationOut = createDefaultAnimation_Out(duration);
		
	}
	
	/**
	 * default animation if no specified, reusable by presenters or containers 
	 */
	protected static IAnimation createDefaultAnimation_Out() {		
		return createDefaultAnimation_Out(1000);
		
	}
	
	/**
	 * default animation if no specified, reusable by presenters or containers 
	 */
	protected static IAnimation createDefaultAnimation_In() {
		return createDefaultAnimation_In(1000);		
	}
	
	/**
	 * default animation if no specified, reusable by presenters or containers 
	 */
	protected static IAnimation createDefaultAnimation_Out(long duration) {
		
		// Fades from opaque to transparent; fillBefore and fillAfter keep the transformation
		// applied, so the faded-out view stays transparent after the animation ends.
		Animation a = new AlphaAnimation(1.0f, 0.0f);
		
		a.setDuration(duration);
		a.setFillBefore(true);
		a.setFillAfter(true);		
		// AccelerateInterpolator(1.5f) makes the fade start slowly and speed up toward the end.
		a.setInterpolator(new AccelerateInterpolator(1.5f));
		
		return new AnimationAndroid(a);
		
		
	}
	
	/**
	 * default animation if no specified, reusable by presenters or containers 
	 */
	protected static IAnimation createDefaultAnimation_In(long duration) {
	
		
		// Fades in from transparent; fillAfter keeps the view fully opaque after the end.
		AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);		
		a.setDuration(duration);
		a.setFillAfter(true);		
		a.setInterpolator(new AccelerateInterpolator(1.5f));
		return new AnimationAndroid(a);
				
	}
	

}
