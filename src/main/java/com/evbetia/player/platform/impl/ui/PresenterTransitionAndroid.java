/*
 * Drives an Android view transition between an outgoing and an incoming model presenter inside a
 * container's ViewGroup. invoke stores both presenters and asks each to get ready. Their
 * callbacks, or direct runs when a side is absent, set fromReady and toReady. Once both hold,
 * runTransitions starts the effects, optionally after an external master/slave signal.
 * runActualTransitions then picks one path: plain in/out animations counted by
 * AnimationFinishHandler, an out fade over an already started incoming view, a detour through a
 * temporary background view, or an immediate switch through offTransitionInvoker. The background
 * detour reports true as the last end-listener argument and the other paths false.
 */
package com.evbetia.player.platform.impl.ui;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.ITransitionMasterSlaveSync;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.PresenterTransitionBase;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionDefinitionBase;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.transition.animation.IAnimation;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

/**
 * transition between models
 */
public class PresenterTransitionAndroid extends PresenterTransitionBase implements ITransitionable.OnPrepareListener, ITransitionable.OnSuspendListener, IPresenterTransition {

	/**
	 * Builds a COVER definition from conf, or from TransitionConf.DEFAULT when conf is null, with
	 * only an in fade; a duration of zero or less falls back to the 1000 ms default, while e.g.
	 * 250 gives a 250 ms fade.
	 */
	@Override
	public ITransitionDefinition createDefaultDefinition(TransitionConf conf) {
		if (conf == null)
			conf = TransitionConf.DEFAULT;
		TransitionDefinitionAndroid def = new TransitionDefinitionAndroid(TransitionType.COVER, conf);
		long dur = conf.duration;
		if (dur <= 0)
			def.createDefaultInAnimation();
		else
			def.createDefaultInAnimation(dur);

		return def;
	}

	/**
	 * Temporary view painted with transitionBackground while a transition detours through it; null
	 * when no detour is in progress.
	 */
	View backgroundView;

	public PresenterTransitionAndroid() {

	}

	/**
	 * transit to modal with some background
	 * 
	 * @param color background color
	 */
	public PresenterTransitionAndroid(int color) {
		// A plain filled rectangle, so the whole background view is painted in the given color.
		ShapeDrawable d = new ShapeDrawable(new RectShape());
		d.getPaint().setStyle(Paint.Style.FILL);
		d.getPaint().setColor(color);
		transitionBackground = d;
	}

	/**
	 * Evaluated once per instance; rtLogAction and the ready runnables check it before writing
	 * debug actions.
	 */
	final boolean isRtDebugActive = RtDebug.isActive(this);
	final IAndroidAppContext appContext = AndroidAppContext.getInstance();

	Drawable transitionBackground;

	void rtLogAction(String msg) {
		if (isRtDebugActive) {
			RtDebug.setAction(this, msg);
		}
	}

	@Override
	public void setBackground(Object transitBgnd) {
		// Only a Drawable or null is accepted. A new instance is built from the constant state (a
		// drawable without one is used itself), and mutate() keeps later changes to it out of the
		// caller's drawable and others sharing that state.
		if (transitBgnd instanceof Drawable || transitBgnd == null) {
			Drawable.ConstantState state = transitBgnd != null ? ((Drawable) transitBgnd).getConstantState() : null;
			if (transitBgnd != null)
				transitionBackground = state != null ? state.newDrawable() : (Drawable) transitBgnd;
			else
				transitionBackground = null;

			if (transitionBackground != null)
				transitionBackground.mutate();
		} else {
			logError("can't set background " + transitBgnd);
		}
	}

	@Override
	public Object getBackground() {
		return transitionBackground;
	}

	/**
	 * Drops all per-transition state so late animation or ready callbacks find the transition
	 * cancelled, and zeroes the finish counter so it does not carry into the next transition.
	 */
	@Override
	protected void clean() {				
		animationListener.clear();
		transitionEndListener = null;
		parentView = null;
		transitionDef = null;
		fromPresenter = null;
		toPresenter = null;
		fromReady = false;
		toReady = false;
	}

	ViewGroup parentView;

	/**
	 * SystemClock.elapsedRealtime() taken when the effects start; end listeners receive the time
	 * elapsed since then.
	 */
	long animationStart;

	/**
	 * get longest transition duration from presenters.
	 */
	private static long getTransitionDuration(ITransitionable from, ITransitionable to, long def) {
		// An absent presenter counts as -1, so max picks any non-negative duration, e.g. from 300
		// and to absent gives 300; if both are negative the animation's own duration (def) is
		// kept.
		long d1 = from != null ? from.getTransitionDuration() : -1;
		long d2 = to != null ? to.getTransitionDuration() : -1;

		long res = Math.max(d1, d2);
		if (res >= 0)
			return res;
		else
			return def;
	}

	private static void adjustDuration(ITransitionable from, ITransitionable to, Animation out) {
		// Overwrites the animation's duration in place with the presenters' choice.
		final long duration = getTransitionDuration(from, to, out.getDuration());
		out.setDuration(duration);
	}

	@Override
	public void invoke(IContainerView containerView, ITransitionEndListener transitionEndListener, ITransitionDefinition transitionDefinition, IModelPresenter<?> from, IModelPresenter<?> to) {

		if (isLogTrace())
			logTrace("invoke - suspending old and preparing new view");

		// cancel old animation
		reset();

		// The container must be a ContainerViewBridge, otherwise this cast throws.
		parentView = ((ContainerViewBridge) containerView).getViewGroup();
		this.transitionEndListener = transitionEndListener;
		this.transitionDef = (TransitionDefinitionAndroid) transitionDefinition;
		this.fromPresenter = from;
		this.toPresenter = to;

		// A missing side is treated as ready at once, synchronously in this call, so the effects
		// start as soon as the other side reports back.
		if (from != null) {
			from.prepareTransitionFrom(this, transitionDefinition.getTransitionType());
		} else {
			onSuspendReady.run();
		}
		if (to != null) {
			to.prepareTransitionTo(this, transitionDefinition.getTransitionType(), transitionDefinition.getTransitionConf());
		} else {
			onPrepareReady.run();
		}
	}

	@Override
	public void onSuspended(ITransitionable source) {
		// A callback from a presenter that is no longer the current from side is ignored.
		if (source == fromPresenter) {
			runAction(fromPresenter, source, onSuspendReady);
		}
	}

	@Override
	public void onPrepared(ITransitionable source) {
		if (source == toPresenter) {
			runAction(toPresenter, source, onPrepareReady);
		}
	}

	protected void runAction(ITransitionable expected, ITransitionable actual, Runnable runnable) {
		if (actual == expected) {
			// A null parentView means the transition was cleaned, so the ready step is dropped;
			// off the main thread the step is posted to the parent view, because it touches views.
			if (parentView != null) {
				if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
					runnable.run();
				} else {
					parentView.post(runnable);
				}
			}
		}
	}

	/**
	 * Marks this side ready and tells the sync partner; without waitForExternalReady the effects
	 * start at once, otherwise only after onExternalReady has also fired, and both flags are then
	 * cleared for the next round.
	 */
	protected void runTransitions() {
		internalTransitionReady = true;
		ITransitionMasterSlaveSync sync = externalSync;
		if (sync != null) {
			sync.onTransitionReady(slaveModelId);
		}
		if (!waitForExternalReady || (internalTransitionReady && externalTransitionReady)) {
			runActualTransitions();
			externalTransitionReady = false;
			internalTransitionReady = false;
		}
	}

	private void runActualTransitions() {
		/*
		 * already performed
		 */
		if (parentView == null)
			return;
		if (isLogTrace())
			logTrace("runTransitions");

		animationStart = SystemClock.elapsedRealtime();
		if (fromPresenter != null) {
			fromPresenter.beforeTransitionFrom(transitionDef.getTransitionType());
		}
		if (toPresenter != null) {
			toPresenter.beforeTransitionTo(transitionDef.getTransitionType());
		}

		// When the shelf patch is needed, the normal in animation and the from-side COMPLEX fade
		// are both skipped.
		boolean isShelfPatchRequired = ShelfPatcher.isPatchRequired(parentView);

		if (effectsEnabled) {
			if (toPresenter != null && (!toPresenter.canTransitTo(transitionDef.getTransitionType()) || isShelfPatchRequired)) {
				// True when there is no from side, or it can fade out with COMPLEX and no shelf
				// patch is needed.
				boolean fromCanTransit = fromPresenter == null || (fromPresenter.canTransitFrom(TransitionType.COMPLEX) && !isShelfPatchRequired);

				if (fromCanTransit) {
					if (fromPresenter == null) {
						transitFromBackground();
					} else {
						/*
						 * old view fades out on top of the new one
						 */
						fromPresenter.getView().bringToFront();
						// The old view fades over the visible incoming view, so only the out
						// animation runs and the finish handler expects a single end.
						if (transitionDef.animationOut == null) {
							transitionDef.animationOut = TransitionDefinitionAndroid.createDefaultAnimation_Out();
						}
						transitionDef.animationIn = null;
						if (toPresenter != null) {
							IView to = toPresenter.getView();
							to.setAlpha(1);
							to.setVisible(true);
							toPresenter.start();
							// The fade starts only after the incoming presenter signals it can
							// start, so the new content is in place beneath the fading view.
							toPresenter.waitBeforeStart(() -> runTransition(fromPresenter, (Animation) transitionDef.animationOut.getNativeAnimation()));
						} else {
							runTransition(fromPresenter, (Animation) transitionDef.animationOut.getNativeAnimation());
						}
					}
				} else if (!appContext.getVideoTransitionMode().equals(VideoTransitionMode.OFF) && transitionBackground != null) {
					// Taken only when the video transition mode is not OFF and a background
					// drawable is set.
					transitToBackground();
				} else {
					/*
					 * fade out directly through pres destruction
					 */
					View fromView = (View) PlatformImpl.convertView(fromPresenter.getView());
					// fromPresenter is non-null here because fromCanTransit was false; its view
					// becomes invisible at once and the switch runs on a later pass of the view's
					// queue.
					fromView.setAlpha(0);
					parentView.post(offTransitionInvoker);
				}
			} else {
				if (fromPresenter != null) {
					// Clearing animationOut changes the definition passed to invoke and lowers the
					// finish handler's expected count to one.
					if (!fromPresenter.canTransitFrom(transitionDef.getTransitionType())) {
						// disable from animation in case if model can't transit
						// out with needed transition type
						transitionDef.animationOut = null;
					}

					if (transitionDef.animationOut != null) {
						runTransition(fromPresenter, (Animation) transitionDef.animationOut.getNativeAnimation());
					}
				}

				// With an in animation the finish handler ends the transition; if there is neither
				// an in nor an out animation nothing would end it, so offTransitionInvoker
				// finishes it right away.
				if (toPresenter != null && transitionDef.animationIn != null) {
					IView to = toPresenter.getView();
					to.setAlpha(1);
					to.setVisible(true);
					runTransition(toPresenter, (Animation) transitionDef.animationIn.getNativeAnimation());
				} else if (fromPresenter == null || transitionDef.animationOut == null) {
					/*
					 * some exceptional condition - no in view, no out view
					 */
					offTransitionInvoker.run();
				}
			}
		} else {
			// With effects off the views are switched immediately, without animation.
			offTransitionInvoker.run();
		}
	}

	/**
	 * Run when the outgoing side has suspended or is absent; a repeated call is only logged and
	 * still reaches the readiness check below.
	 */
	Runnable onSuspendReady = new Runnable() {
		@Override
		public void run() {
			if (isLogTrace())
				logTrace("onSuspendReady");
			if (isRtDebugActive)
				rtLogAction("from:suspend ready");

			if (fromReady)
				{
				logError("onSuspendReady called twice");
				rtLogAction("WARN: onSuspendReady called twice");
				}
			fromReady = true;
			// run transitions if both sides are ready
			if (fromReady && toReady) {
				runTransitions();
			}
		}
	};

	/**
	 * Counterpart of onSuspendReady for the incoming side; whichever of the two runs last starts
	 * the transitions.
	 */
	Runnable onPrepareReady = new Runnable() {
		@Override
		public void run() {
			if (isLogTrace())
				logTrace("onPrepareReady");
			if (isRtDebugActive)
				rtLogAction("to:prepare ready");

			if (toReady)
				{
				logError("onPrepareReady called twice");
				rtLogAction("WARN: onPrepareReady called twice");
				}
			toReady = true;
			// run transitions if both sides are ready
			if (fromReady && toReady) {
				runTransitions();
			}
		}
	};

	private FrameLayout.LayoutParams setupBackgroundLayout() {

		FrameLayout.LayoutParams lp = null;
		// Without the shelf patch the background fills the parent; with it ShelfPatcher supplies
		// the layout for backgroundView, which must already be assigned.
		if (!ShelfPatcher.isPatchRequired(parentView)) {
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		} else {
			lp = ShelfPatcher.setupBackgroundLayout(parentView, backgroundView);
		}
		return lp;
	}

	/**
	 * transit to transition background
	 */
	private void transitToBackground() {
		if (isRtDebugActive)
			rtLogAction("transitToBackground");

		// Fades a background view in over the old content, swaps the presenters beneath it in
		// toBgAnimationListener, then fades the background out over the new one.
		backgroundView = new View(parentView.getContext());

		FrameLayout.LayoutParams lp = setupBackgroundLayout();

		backgroundView.setBackground(transitionBackground);
		parentView.addView(backgroundView, lp);

		if (fromPresenter != null) {
			final IAnimation transitAnim = TransitionDefinitionAndroid.createDefaultAnimation_In();

			Animation bgTransitAnim = (Animation) transitAnim.getNativeAnimation();

			// The from presenter chooses the time and half of it is used for the fade in, e.g. no
			// presenter duration gives 1000 / 2 = 500 ms.
			adjustDuration(fromPresenter, null, bgTransitAnim);
			
			bgTransitAnim.setDuration(bgTransitAnim.getDuration() / 2);

			bgTransitAnim.setAnimationListener(toBgAnimationListener);
			backgroundView.startAnimation(bgTransitAnim);

		} else {
			transitFromBackground();
		}
	}

	private Runnable fromBgAnimationInvoker = new Runnable() {
		@Override
		public void run() {
			if (isRtDebugActive)
				rtLogAction("fromBgAnimationInvoker:run");

			// Fades the background out over the already started incoming view; the to presenter
			// sets the duration, e.g. 800 ms becomes 400 ms when the play clock is disabled.
			final IAnimation transitAnim = TransitionDefinitionAndroid.createDefaultAnimation_Out();
			final Animation bgTransitAnim = (Animation) transitAnim.getNativeAnimation();

			// transition duration chosen by to presenter
			adjustDuration(null, toPresenter, bgTransitAnim);
			if (appContext.getPlayClock().isEnabled() == false) {
				/*
				 * faster transitions in case if clock isn't enabled
				 */
				bgTransitAnim.setDuration(bgTransitAnim.getDuration() / 2);
			}
			bgTransitAnim.setAnimationListener(fromBgAnimationListener);

			// If the background is already gone, the end handling runs directly so the end
			// listener still fires.
			if (backgroundView != null) {

				backgroundView.startAnimation(bgTransitAnim);

			} else {
				logWarning("no background for fromBgAnimationInvoker");
				fromBgAnimationListener.onAnimationEnd(bgTransitAnim);
			}
		}
	};

	private final Animation.AnimationListener toBgAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Once the background fully covers the old view, the presenters are swapped beneath
			// it.
			transitFromBackground();
		}
	};

	private final Animation.AnimationListener fromBgAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The faded out background is removed (posted: not while its animation ends). The last
			// argument is true for transitions that went through the background. This path does
			// not call clean(); an end after a reset is skipped.
			final View background = backgroundView;
			final ViewGroup backgroundParent = background != null ? (ViewGroup) background.getParent() : null;
			backgroundView = null;
			if (backgroundParent != null)
				backgroundParent.post(() -> backgroundParent.removeView(background));
			if (transitionEndListener != null)
				transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime() - animationStart, true);
		}
	};

	/**
	 * Stops and destroys the old presenter, then shows and starts the new one beneath the
	 * background, and fades the background out only after waitBeforeStart; without a to side the
	 * background is removed and the transition ends at once.
	 */
	private void transitFromBackground() {
		if (fromPresenter != null) {
			fromPresenter.stop();
			fromPresenter.destroy();
		}

		if (toPresenter != null) {
			if (isRtDebugActive)
				rtLogAction("transitFromBackground: start");

			IView to = toPresenter.getView();
			View pv = (View) PlatformImpl.convertView(to);
			pv.setAlpha(1);
			pv.setVisibility(View.VISIBLE);
			toPresenter.start();
			toPresenter.waitBeforeStart(() -> {
				// Posted to the new view's queue rather than run inside the waitBeforeStart
				// callback.
				toPresenter.getView().post(fromBgAnimationInvoker);
			});
		} else {
			if (backgroundView != null) {
				parentView.removeView(backgroundView);
				backgroundView = null;
			}
			offTransitionInvoker.run();
		}
	}

	/**
	 * Switches without animation: the old view is hidden and stopped but not destroyed, the new
	 * one is shown fully opaque, and the listener is told false.
	 */
	Runnable offTransitionInvoker = new Runnable() {
		@Override
		public void run() {
			if (fromPresenter != null) {
				View v = (View) PlatformImpl.convertView(fromPresenter.getView());
				v.setVisibility(View.INVISIBLE);
				fromPresenter.stop();
			}
			if (toPresenter != null) {
				View v = (View) PlatformImpl.convertView(toPresenter.getView());
				v.setAlpha(1);
				v.setVisibility(View.VISIBLE);
			}
			// run late (posted) after a reset there is nobody to tell
			if (transitionEndListener != null)
				transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime() - animationStart, false);
		}
	};

	/**
	 * Each animation started here reports to the finish handler, and its duration is replaced by
	 * the longest presenter duration, if any.
	 */
	protected void runTransition(IModelPresenter<?> pres, Animation a) {
		a.setAnimationListener(animationListener);

		adjustDuration(fromPresenter, toPresenter, a);

		View view = (View) PlatformImpl.convertView(pres.getView());
		view.startAnimation(a);

	}

	AnimationFinishHandler animationListener = new AnimationFinishHandler();

	/**
	 * Matches by identity against the native animation that the definition wraps.
	 */
	private static boolean isSameAnimation(Animation a, IAnimation iA) {
		return (iA != null && a == iA.getNativeAnimation());
	}

	/**
	 * Counts the animation ends of the current transition and notifies the end listener once every
	 * expected animation has finished.
	 */
	class AnimationFinishHandler implements Animation.AnimationListener {

		public void clear() {
			finishCount = 0;
		}

		int finishCount = 0;

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (transitionDef == null || parentView == null || transitionEndListener == null) {
				/*
				 * transition cancelled
				 */
				if (isLogTrace())
					logTrace("onAnimationEnd: transition cancelled, skip");
				return;
			}
			/*
			 * in and out animations run independently - make sure the event
			 * belongs to one of this transition's animations
			 */
			if (!(isSameAnimation(animation, transitionDef.animationIn) || isSameAnimation(animation, transitionDef.animationOut))) {
				logWarning("onAnimationEnd: unexpect animation event");
				return;
			}
			// Example: with both presenters and both animations two ends are expected, and the
			// first only logs "finished 1 of 2"; if either side or animation is missing, a single
			// end completes the transition.
			finishCount++;
			int expectedAnimationFinishes = 1;
			if (fromPresenter != null && transitionDef.animationOut != null) {
				if (toPresenter != null && transitionDef.animationIn != null) {
					expectedAnimationFinishes = 2;
				}
			}
			if (finishCount == expectedAnimationFinishes) {
				if (isLogTrace())
					logTrace("onAnimationEnd - ready, invoking listener");
				// The listener and presenters are copied first because clean() nulls them and
				// resets the counter before the listener is called.
				ITransitionEndListener endListener = transitionEndListener;
				IModelPresenter<?> fp = fromPresenter;
				IModelPresenter<?> tp = toPresenter;
				clean();
				endListener.onTransitionEnd(fp, tp, SystemClock.elapsedRealtime() - animationStart, false);
			} else {
				if (isLogTrace())
					logTrace("onAnimationEnd: finished " + finishCount + " of " + expectedAnimationFinishes + " animations");
			}

		}
	}

	@Override
	public void onExternalReady() {
		// Starts only if the internal side is already ready; otherwise runTransitions finds this
		// flag set when it runs.
		externalTransitionReady = true;
		if (internalTransitionReady) {
			runActualTransitions();
		}
	}

}
