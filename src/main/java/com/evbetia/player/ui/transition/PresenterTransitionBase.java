/*
 * Base for transitions between two presenters: it builds transition definitions with in and out
 * animations and holds both presenters, the end listener and readiness flags. An optional external
 * master/slave sync can be attached, and setExternalSync is the only method here that changes a
 * readiness flag. reset cancels any running animations of the current definition and then calls
 * the subclass's clean.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.animation.IAnimationFactory;
import com.evbetia.player.ui.transition.animation.TranslateAnimationParameters;
import com.evbetia.player.ui.transition.animation.ZoomAnimationParameters;

public abstract class PresenterTransitionBase extends Loggable implements IPresenterTransition {

	protected IModelPresenter<?> fromPresenter;
	protected IModelPresenter<?> toPresenter;
	protected TransitionDefinitionBase transitionDef;
	protected ITransitionEndListener transitionEndListener;
	/**
	 * Set to true only by setExternalSync when it is given a non-null sync.
	 */
	protected boolean waitForExternalReady = false;
	protected boolean internalTransitionReady = false;
	protected boolean externalTransitionReady = false;
	protected ITransitionMasterSlaveSync externalSync = null;
	protected String slaveModelId = null;
	protected boolean fromReady = false;
	protected boolean toReady = false;
	protected boolean effectsEnabled = true;
	
	public ITransitionDefinition createDefaultDefinition() {
		return createDefaultDefinition(TransitionConf.DEFAULT);
	}
	
	public ITransitionDefinition createDefaultDefinition(long transitToDuration) {
		// Changes only the duration of the default configuration; all other settings keep their
		// defaults.
		return createDefaultDefinition(TransitionConf.DEFAULT.from().setDuration(transitToDuration).build());
	}
	
	public ITransitionDefinition createDefinition(long transitToDuration, float width, float height, String type) {
		
		// The slide distance equals the given width.
		float slideToDistance = width;
		float scale = 1;
		float pivotX = 0.5f;
		float pivotY = 0.5f;
		
		// A non-positive duration falls back to 1000; for example, 0 becomes 1000, while 250 stays
		// 250.
		long duration = transitToDuration <= 0 ? 1000L : transitToDuration; 
		
		ITransitionDefinition def = createDefaultDefinition(TransitionConf.DEFAULT.from().setDuration(duration).build());
		IAnimationFactory animationFactory = Platform.UI.createAnimationFactory();
		
		// A null type throws NullPointerException in a string switch; any unlisted type returns
		// the default definition without added animations.
		switch(type) {
		
		case "Scale":
			// Only an in animation is set, with start values 0, end values of scale 1 and a centre
			// pivot of 0.5, 0.5.
			def.setInAnimation(animationFactory.createScaleAnimation(new ZoomAnimationParameters(0, 0, scale, scale, pivotX, pivotY, duration)));
			break;
			
		case "Slide Right":
			// The slide distance is the width. The incoming view starts at -width and the
			// outgoing one ends at +width, both on the x axis.
			def.setInAnimation(animationFactory.createTranslateAnimation(new TranslateAnimationParameters(-slideToDistance, 0, 0, 0, duration)));
			def.setOutAnimation(animationFactory.createTranslateAnimation(new TranslateAnimationParameters(0, 0, slideToDistance, 0, duration)));
			break;
		}
		
		return def;
	}

	public void setEffectsEnabled(boolean enabled) {
		this.effectsEnabled = enabled;
	}
	
	public boolean getEffectsEnabled() {
		return effectsEnabled;
	}

	/**
	 * A null sync is ignored, keeping any earlier sync, its slave id and the waiting flag.
	 */
	public void setExternalSync(ITransitionMasterSlaveSync sync, String slaveModelId) {
		if(sync != null) {
			this.externalSync = sync;
			this.slaveModelId = slaveModelId;
			waitForExternalReady = true;
		}
	}
	
	public ITransitionMasterSlaveSync getExternalSync() {
		return externalSync;
	}
	
	public void reset() {
		// Running animations are cancelled before clean so they cannot act on state that clean
		// clears.
		// Read once: cancelling a started animation ends it at once, which may clean() already.
		TransitionDefinitionBase def = transitionDef;
		if(def != null) {
			if(def.animationIn != null)
				def.animationIn.cancel();
			if(def.animationOut != null)
				def.animationOut.cancel();
		}
		
		clean();
	}

	/**
	 * Subclass cleanup, which reset calls only after cancelling the definition's animations.
	 */
	protected abstract void clean();

		
}
