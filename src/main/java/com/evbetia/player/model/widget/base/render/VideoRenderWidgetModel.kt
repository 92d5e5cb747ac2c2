/*
 * Wraps a separately loaded WebVideo inside a video widget model and forwards lifecycle calls such
 * as activation, termination, retries and access marking to it. initUpdateHandler and
 * setRenderData may run in either order, and lock-guarded flags let whichever runs second start
 * the video. Until then, media and load checks report nothing ready. Render data without a URL
 * makes the model ready with no child video, and it falls back to the base widget's media and
 * loading list.
 */
package com.evbetia.player.model.widget.base.render

import com.evbetia.player.model.ModelLoadInfo
import com.evbetia.player.model.ModelUpdateInfo
import com.evbetia.player.model.base.IAsyncModelListener
import com.evbetia.player.model.base.IMediaFile
import com.evbetia.player.model.update.NotifyUpdateHandler
import com.evbetia.player.model.widget.VideoWidgetModel
import com.evbetia.player.model.widget.base.IRenderTargetModel
import com.evbetia.player.model.widget.base.WebVideo
import java.io.File

class VideoRenderWidgetModel : VideoWidgetModel(), IRenderTargetModel, IMediaFile {
    /**
     * Lock that makes the flag checks in initUpdateHandler and setRenderData atomic, so the
     * pending setup runs in whichever of them comes last.
     */
    private val initSync = Any()

    /**
     * True once the current render data has been acted on, meaning the video was started or there
     * was no URL; load queries answer not-ready while it is false.
     */
    @Volatile var isRenderDataInitialized = false
        private set
    /**
     * Records that initUpdateHandler ran, while isRenderDataSet records that setRenderData ran;
     * both change only under initSync.
     */
    @Volatile private var isDefaultInitialized = false
    @Volatile private var isRenderDataSet = false

    /**
     * Re-dispatches the update type of each child video update through this model's own
     * updateHandler.
     */
    var videoListener: IAsyncModelListener<WebVideo> = object : IAsyncModelListener<WebVideo> {
        override fun onBeforeUpdate(info: ModelUpdateInfo<out WebVideo>): Boolean {
            updateHandler.dispatchUpdate(info.updateType)
            return false
        }

        override fun onUpdate(info: ModelUpdateInfo<out WebVideo>) { }
    }

    @Volatile var url: CharSequence? = null
        private set
    @Volatile private var webVideo: WebVideo? = null

    override fun initUpdateHandler() {
        updateHandler = NotifyUpdateHandler(this)

        synchronized(initSync) {
            isDefaultInitialized = true

            // init if already set
            if (isRenderDataSet) {
                // A URL means setRenderData created a WebVideo but could not start it yet; without
                // one there is nothing to load.
                if (url != null) {
                    initRenderVideo()
                } else {
                    isRenderDataInitialized = true
                    if (isLoadComplete) {
                        dispatchUpdate(257)
                    }
                }
            }
        }
    }

    override fun setRenderData(mediaUrl: Any?, parentName: String?, mediaName: String?, id: String) {
        url = mediaUrl as CharSequence?
        // Detach and stop the previous video before replacing or dropping it, so it no longer
        // reports through videoListener.
        webVideo?.removeModelListener(videoListener)
        webVideo?.deactivateUpdate()
        webVideo?.terminate()
        webVideo = null
        if (url != null) {
            // The child id joins renderId and id with a dot, so renderId r1 and id 7 give "r1.7".
            webVideo = WebVideo(parentName, url!!, mediaName, "$renderId.$id")
            webVideo!!.parent = this

            synchronized(initSync) {
                isRenderDataSet = true
                // a new video is started again
                isRenderDataInitialized = false
                // If initUpdateHandler has not run yet, it calls initRenderVideo later instead.
                if (isDefaultInitialized) {
                    initRenderVideo()
                }
            }
        } else {
            // Without a URL there is nothing to download, so the model is ready at once, and the
            // notification waits for initUpdateHandler if it has not run.
            synchronized(initSync) {
                isRenderDataSet = true
                isRenderDataInitialized = true

                if (isDefaultInitialized) {
                    if (isLoadComplete) {
                        dispatchUpdate(257)
                    }
                }
            }
        }
    }

    /**
     * Both callers hold initSync; the flag check registers, initialises and starts each new video
     * at most once.
     */
    private fun initRenderVideo() {
        if (!isRenderDataInitialized) {
            isRenderDataInitialized = true

            webVideo?.addModelListener(videoListener)
            webVideo?.init(order)
            webVideo?.runUpdate()
        }
    }

    override val media: File?
        get() = if (isRenderDataInitialized) {
            // A failed child video falls back to the base widget's media.
            if (webVideo != null && !webVideo!!.hasError()) webVideo!!.media else super.media
        } else null

    override fun runUpdate() {
        super.runUpdate()
        webVideo?.runUpdate()
    }

    override fun activateUpdate() {
        if (!isUpdateActive()) {
            super.activateUpdate()
            webVideo?.activateUpdate()
        }
    }

    override fun activateUpdateIfExpired() {
        if (!isUpdateActive()) {
            super.activateUpdateIfExpired()
            webVideo?.activateUpdateIfExpired()
        }
    }

    override fun deactivateUpdate() {
        if (isUpdateActive()) {
            super.deactivateUpdate()
            webVideo?.deactivateUpdate()
        }
    }

    override fun terminate() {
        super.terminate()
        webVideo?.terminate()
    }

    /**
     * Locks this object's monitor, not initSync.
     */
    @Synchronized
    override fun resetFailedDownloads() {
        super.resetFailedDownloads()
        webVideo?.resetFailedDownloads()
    }

    @Synchronized
    override fun retryFailedDownloads(): Boolean {
        var retry = super.retryFailedDownloads()
        if (webVideo != null) {
            // The child call sits on the left of ||, so it is retried even when the base already
            // retried.
            retry = webVideo!!.retryFailedDownloads() || retry
        }
        return retry
    }

    /**
     * With a healthy child, completion follows the video; with no child or a failed one, the model
     * is complete only when there was no URL.
     */
    override fun isCompletelyLoaded(): Boolean = if (isRenderDataInitialized) {
            if (webVideo != null && !webVideo!!.hasError())
              webVideo!!.isCompletelyLoaded
                .also {
                    if (it) {
                        if (webVideo!!.media  == null) {
                            logError("image is ready but no media '${webVideo!!.url}', media '${webVideo!!.media}'")
                        }
                    }
                }
            else
                url == null
        } else false

    /**
     * With no child or a failed one nothing is pending, so loading counts as finished.
     */
    override fun isLoadingElementsFinished(): Boolean = if (isRenderDataInitialized) {
            if (webVideo != null && !webVideo!!.hasError())
                webVideo!!.isLoadingElementsFinished
            else
                true
        } else false

    override fun getLoadingElements(loadingList: MutableList<ModelLoadInfo>) {
        // This model always adds its own entry; after initialisation it adds the healthy child's
        // entries, or otherwise the base widget's.
        loadingList.add(ModelLoadInfo(this))
        if (isRenderDataInitialized) {
            if (webVideo != null && !webVideo!!.hasError())
                webVideo!!.getLoadingElements(loadingList)
            else
                super.getLoadingElements(loadingList)
        }
    }

    override fun markAccessed() {
        super.markAccessed()
        webVideo?.markAccessed()
    }
}
