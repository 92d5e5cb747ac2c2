package com.evbetia.player.model.widget

import com.google.gson.annotations.Expose
import com.evbetia.player.model.update.HttpBinaryUpdateHandler
import com.evbetia.player.model.widget.base.WidgetModel
import java.io.File

/**
 * A widget playing the video of its mediaUrl, downloaded into the content cache at init.
 */
open class VideoWidgetModel : WidgetModel<VideoWidgetModel>() {
    @Expose
    var mediaUrl: String? = null

    /**
     * Id of the widget as a render target.
     */
    val renderId: String?
        get() = widgetId

    /**
     * The first init sets up the update handler.
     */
    override fun init(order: Int) {
        val isFirstInit = !isInitialized
        super.init(order)
        if (isFirstInit) {
            initUpdateHandler()
        }
    }

    open fun initUpdateHandler() {
        val url = mediaUrl
        if (url.isNullOrEmpty()) {
            setErrorText("no media URL for $displayName")
            return
        }
        updateHandler = HttpBinaryUpdateHandler(this, url, "media/" + HttpBinaryUpdateHandler.createCacheName(url), false, null)
    }

    /**
     * The downloaded video, null until it is loaded.
     */
    open val media: File?
        get() {
            val handler = updateHandler
            return if (handler is HttpBinaryUpdateHandler<*> && handler.isLoadComplete) handler.cacheFile else null
        }
}
