/*
 * Shows one playlist item at a time as a popup over the screen player, on a coloured background
 * view, sized from percent coordinates, brought in by a transition and closed on its own after the
 * item's duration. The single popup in view is held in currentPopup, which must be set before
 * sizing and animation setup run, because both read it. Closing clears currentPopup first, then
 * runs an outgoing transition whose completion, or an immediate call when the view is hidden,
 * stops sound and removes and destroys the views. updateScreenSize recomputes the size and
 * animations of the popup in view.
 */
package com.evbetia.player.ui

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.model.item.config.popup.PopupConfig
import com.evbetia.player.model.item.config.popup.Position
import com.evbetia.player.platform.Platform
import com.evbetia.player.ui.graphics.Color
import com.evbetia.player.ui.item.ErrorItemPresenter
import com.evbetia.player.ui.item.PlaylistItemPresenter
import com.evbetia.player.ui.transition.animation.AlphaAnimationParameters
import com.evbetia.player.ui.transition.animation.TranslateAnimationParameters
import com.evbetia.player.ui.transition.animation.ZoomAnimationParameters
import com.evbetia.player.ui.view.ISizeable
import com.evbetia.player.ui.view.IView

class PlaylistItemPopup: Loggable() {
    /**
     * Bundles what a later close needs; each popup gets its own transition handler and definition,
     * and setupAnimation edits that definition before the incoming transition runs.
     */
    private class PopupData (
        val itemPresenter: PlaylistItemPresenter<*>,
        val screenPlayerPresenter: ScreenPlayerPresenter,
        val popupConf: PopupConfig,
        val onAutoClose: Runnable,
        val backgroundView: IView) {
        val transitionHandler = Platform.UI.createPresenterTransition()
        val transitionDefinition = transitionHandler.createDefaultDefinition()
    }

    /**
     * Null while no popup is tracked; assigned in show before sizing and animation setup, and
     * cleared by close.
     */
    private var currentPopup: PopupData? = null

    /**
     * Returns the item presenter even when the popup cannot be shown, so the caller can later pass
     * it to close(expected).
     */
    fun show(screenPlayerPresenter: ScreenPlayerPresenter, playlistItem: PlaylistItem<*>): PlaylistItemPresenter<*> {
        // Only one popup is kept: the previous one is closed, and its auto-close callback removed,
        // before the new one is built.
        currentPopup?.let {
            close()
        }

        // The background view is added to presenterView in createItemPresenter before the item
        // view, so it sits beneath the item.
        val backgroundPresenterView = screenPlayerPresenter.createPresenterView(screenPlayerPresenter.view)
        val itemPresenter = createItemPresenter(screenPlayerPresenter, playlistItem, backgroundPresenterView)
        
        val popupConf = playlistItem.config?.popupConfig

        if (popupConf == null) {
            Platform.UI.showScreenNotification(screenPlayerPresenter.view,
                "Can't display popup. Popup config could not be read: " + playlistItem.config)
            // Nothing tracks this popup, so its views are taken off the screen at once.
            backgroundPresenterView.removeFromParent()
            itemPresenter.view?.removeFromParent()
            itemPresenter.destroy()
            return itemPresenter
        }

        // Passing its own presenter means a delayed callback only closes this popup, never a newer
        // one that replaced it.
        val onPopupAutoClose = Runnable {
            logDebug("close item popup")
            close(itemPresenter)
        }

        val popupData = PopupData(
            itemPresenter,
            screenPlayerPresenter,
            popupConf,
            onPopupAutoClose,
            backgroundPresenterView
        )
        popupConf.let {
            // Throws IllegalArgumentException for units other than "percent", and the exception
            // leaves show at this point.
            val notificationPositionInPixels = convertToPixelsRect(popupConf.position, screenPlayerPresenter)
            logDebug("Position: ${popupConf.position}")
            backgroundPresenterView.setBackgroundColor(getBackgroundColor(popupConf))
            // Must come before updatePopupSize and setupAnimation, which do nothing while
            // currentPopup is null.
            this.currentPopup = popupData
            updatePopupSize(notificationPositionInPixels)
            setupAnimation(notificationPositionInPixels, screenPlayerPresenter, popupConf)
        }
        // Incoming transition with no outgoing presenter; when it completes, the item presenter is
        // started and the event sounds begin.
        popupData.transitionHandler.invoke(screenPlayerPresenter.presenterView,
            { _, to, _, _ ->
                to.start()
                playSound(screenPlayerPresenter)
            }, popupData.transitionDefinition, null, itemPresenter)

        // The duration is multiplied by 1000 for the millisecond delay, e.g. 5 gives 5000 ms;
        // closePopup removes this callback on an earlier close.
        screenPlayerPresenter.presenterView.postDelayed(onPopupAutoClose, (playlistItem.duration * 1000).toLong())
        return itemPresenter
    }

    /**
     * Plays the names listed under the "sounds" event property in order, showing sound service
     * messages as notifications; a parse or playback error is reported instead of thrown.
     */
    private fun playSound(screenPlayerPresenter: ScreenPlayerPresenter) {
        val eventProperties = screenPlayerPresenter.appContext.remoteEventPropertiesStore.eventProperties
        if (eventProperties != null) {
            // Expected to be a JSON array of sound names, e.g. ["a.mp3","b.mp3"].
            val soundsDataJson = eventProperties[sounds]
            if (soundsDataJson != null) {
                try {
                    // The anonymous TypeToken subclass keeps the generic ArrayList<String> type at
                    // runtime, so Gson builds a list of strings.
                    val type = object : TypeToken<ArrayList<String>>() {}.type
                    val soundsNameList: List<String> = Gson().fromJson(soundsDataJson, type)
                    screenPlayerPresenter.appContext.soundService?.playSoundFilesSequentially(soundsNameList) {
                        screenPlayerPresenter.showNotification(it)
                    }
                } catch (e: Exception) {
                    screenPlayerPresenter.showNotification("Exception when trying to play sound ${e.message}")
                    logError("Can't parse list of sounds: $soundsDataJson", e)
                }
            } else logInfo("no sounds received from event")
        }
        else logInfo("eventProperties are null")
    }

    /**
     * A missing backgroundFill falls back to colour 0 with alpha 0f.
     */
    private fun getBackgroundColor(popupConf: PopupConfig): Int {
        return Color.getColor(
            popupConf.backgroundFill?.color ?: 0,
            popupConf.backgroundFill?.alpha ?: 0f
        )
    }

    /**
     * Left and width scale with the screen width, top and height with the screen height; e.g. left
     * 25 on a 1920 wide screen gives 480.
     */
    private fun convertToPixelsRect(position: Position, screenPlayerPresenter: ScreenPlayerPresenter): Rect {
        return if (position.units == "percent") {
            val percentToPixels = { percent: Float, size: Int ->
                size * (percent/100f)
            }
            Rect(
                percentToPixels(position.left, screenPlayerPresenter.width),
                percentToPixels(position.top, screenPlayerPresenter.height),
                percentToPixels(position.width, screenPlayerPresenter.width),
                percentToPixels(position.height, screenPlayerPresenter.height)
            )
        } else
            throw IllegalArgumentException(position.units + " is not supported")
    }

    private fun setupAnimation(notificationPositionInPixels: Rect, screenPlayerPresenter: ScreenPlayerPresenter, popupConf: PopupConfig) {
        // Distances from the popup's top-left corner to the right and bottom screen edges, e.g.
        // width 1920 minus left 480 gives 1440.
        val xSlideDistance = screenPlayerPresenter.width - notificationPositionInPixels.left
        val ySlideDistance = screenPlayerPresenter.height - notificationPositionInPixels.top

        // A null or unknown animationType leaves the definition's animations as they were; the
        // sign of the distance sets the slide direction within each pair.
        popupConf.animationType?.let {
            when (it) {
                "fadeIn" -> setupFadeInAnimation()
                "zoomIn" -> setupZoomInAnimation()
                "slideUp" -> setupTransitionAnimation(0f, ySlideDistance)
                "slideDown" -> setupTransitionAnimation(0f, -ySlideDistance)
                "slideLeft" -> setupTransitionAnimation(xSlideDistance, 0f)
                "slideRight" -> setupTransitionAnimation(-xSlideDistance, 0f)
                else -> {}
            }
        }
    }

    /**
     * Opacity runs 0 to 1 on the way in and 1 to 0 on the way out.
     */
    private fun setupFadeInAnimation() {
        val animationFactory = Platform.UI.createAnimationFactory()
        currentPopup?.transitionDefinition?.let {
            it.inAnimation = animationFactory.createAlphaAnimation(
                AlphaAnimationParameters(0f, 1f))
        }
        currentPopup?.transitionDefinition?.let {
            it.outAnimation = animationFactory.createAlphaAnimation(
                AlphaAnimationParameters(1f, 0f))
        }
    }

    /**
     * The incoming animation scales from 0 to 1; the outgoing one is built from the two-argument
     * parameters.
     */
    private fun setupZoomInAnimation() {
        val animationFactory = Platform.UI.createAnimationFactory()
        currentPopup?.transitionDefinition?.let {
            it.inAnimation = animationFactory.createScaleAnimation(ZoomAnimationParameters(0f, 0f, 1f,1f, 0f,0f))
        }
        currentPopup?.transitionDefinition?.let {
            it.outAnimation = animationFactory.createScaleAnimation(ZoomAnimationParameters(1f, 1f))
        }
    }

    /**
     * The out animation runs from offset 0,0 to the same distances the in animation uses.
     */
    fun setupTransitionAnimation(xSlideDistance: Float, ySlideDistance: Float) {
        val animationFactory = Platform.UI.createAnimationFactory()
        currentPopup?.transitionDefinition?.let {
            it.inAnimation = animationFactory.createTranslateAnimation(
                TranslateAnimationParameters(xSlideDistance,ySlideDistance)
            )
        }
        currentPopup?.transitionDefinition?.let {
            it.outAnimation = animationFactory.createTranslateAnimation(TranslateAnimationParameters(0f,0f,xSlideDistance,ySlideDistance))
        }
    }

    /**
     * With no presenter given, whatever is shown is closed; clearing currentPopup before
     * closePopup makes a second call a no-op.
     */
    fun close(expectedItemPresenter: PlaylistItemPresenter<*>? = null) {
        currentPopup?.let {
            if (expectedItemPresenter == null || expectedItemPresenter == it.itemPresenter) {
                // no specific presenter expected, or it is the one currently shown
                currentPopup = null
                closePopup(it)
            }
        }
    }

    /**
     * The pixel rect is recomputed from the presenter's own width and height; setupAnimation is
     * rerun so the slide distances match the new size.
     */
    fun updateScreenSize(width: Int, height: Int) {
        currentPopup?.popupConf?.position?.let { popupPosition ->
            currentPopup?.screenPlayerPresenter?.let { screenPlayerPresenter ->
                val notificationPositionInPixels = convertToPixelsRect(popupPosition, screenPlayerPresenter)
                updatePopupSize(notificationPositionInPixels)
                setupAnimation(notificationPositionInPixels, screenPlayerPresenter, currentPopup?.popupConf!!)
            }
        }
    }

    /**
     * The view gets float pixel bounds; ISizeable presenters also get an integer size, truncated
     * by toInt, e.g. 853.7 becomes 853.
     */
    private fun updatePopupSize(notificationPositionInPixels: Rect) {
        currentPopup?.let { popupData ->
            with(notificationPositionInPixels) {
                val presenterView = popupData.itemPresenter.presenterView
                presenterView.setPosition(left, top)
                presenterView.setDimensions(width, height)

                if (popupData.itemPresenter is ISizeable)
                    popupData.itemPresenter.setSize(width.toInt(), height.toInt())
            }
        }
    }

    companion object {
        private const val sounds = "sounds"

        /**
         * If creating the presenter or its view throws, an ErrorItemPresenter with the exception
         * message is used instead, so the caller always gets a presenter; the item view is added
         * at alpha 0.
         */
        private fun createItemPresenter(presenter: ScreenPlayerPresenter, item: PlaylistItem<*>, view: IView): PlaylistItemPresenter<*> {
            var itemPresenter: PlaylistItemPresenter<*>
            var itemView: IView

            try {
                itemPresenter = presenter.screenPresenter.createPresenter(item)
                itemView = itemPresenter.createModelView(presenter.presenterView, item)
            } catch (e: Exception) {
                AppContext.logger().error(PlaylistItemPopup::class.java,"error creating view for ${item.type} ${item.logCreativeKey} item, creating error view", e)

                // create error view instead
                itemPresenter = ErrorItemPresenter(presenter.screenPresenter, e.message)
                itemView = itemPresenter.createModelView(presenter.presenterView, item)
            }

            itemView.setAlpha(0f)
            presenter.presenterView.addView(view)
            presenter.presenterView.addView(itemView)

            return itemPresenter
        }

        private fun closePopup(popupData: PopupData) {
            // Removing the auto-close callback keeps it from firing after a manual close.
            popupData.screenPlayerPresenter.presenterView.removeCallbacks(popupData.onAutoClose)

            // The handler is reset before the same definition is used again for the outgoing
            // transition.
            popupData.transitionHandler.reset()
            if (popupData.screenPlayerPresenter.presenterView.isVisible) {
                // start outgoing popup transition (hide regions with effects) - cleanup will be called on transition completed
                popupData.transitionHandler.invoke(popupData.screenPlayerPresenter.presenterView,
                    { _, _, _, _ ->
                        cleanup(popupData)
                    }, popupData.transitionDefinition, popupData.itemPresenter, null)
            } else {
                // cleanup (destroy) item presenter and view immediately
                cleanup(popupData)
            }
        }

        /**
         * Stops the sound service, removes the background view, then stops, detaches and destroys
         * the item presenter.
         */
        private fun cleanup(popupData: PopupData) {
            popupData.screenPlayerPresenter.appContext.soundService?.stop()
            popupData.backgroundView.removeFromParent()
            popupData.itemPresenter.stop()
            popupData.itemPresenter.view?.removeFromParent()
            popupData.itemPresenter.destroy()
        }
    }

    /**
     * Pixel coordinates and size kept as floats, as computed from percents.
     */
    private data class Rect(val left: Float, val top: Float, val width: Float, val height: Float)
}
