/*
 * Shows an image file in an Android ImageView, loading it from a path with Glide. loadImage
 * records the requested size, which getOriginalWidth and getOriginalHeight later report. It then
 * starts a request whose outcome goes to the listener stored by setImageLoadListener. The scale
 * settings map onto the ImageView's scale type, and destroy clears the view's request.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge
import com.evbetia.player.ui.view.IFileImageView
import com.evbetia.player.ui.view.ScaleAlignment

class GlideFileImageViewBridge(private val imageView: ImageView) : ViewBridge(imageView), IFileImageView {

    /**
     * The request callbacks read this only when they fire, so a listener set after loadImage but
     * before the result arrives is still told.
     */
    var loadListener : IFileImageView.IImageLoadListener? = null
        private set
    /**
     * These hold the size passed to the last loadImage call, not the decoded image's size. They
     * are zero before the first call.
     */
    private var actualWidth: Int = 0
    private var actualHeight: Int = 0

    override val imageLoadListener: IFileImageView.IImageLoadListener?
        get() = loadListener

    override fun setScaleType(alignment: ScaleAlignment?, otherAlignment: ScaleAlignment?) {
        // No-op
    }

    override fun setScaleType(alignment: ScaleAlignment?) {
        imageView.scaleType = getNativeScale(alignment)
    }

    override fun loadImage(path: String?, actualWidth: Int, actualHeight: Int, flag: Boolean) {
        this.actualHeight = actualHeight
        this.actualWidth = actualWidth
        AppContext.logger().debug(this, "loadImage. actualHeight: $actualHeight, actualWidth: $actualWidth")
        val manager = Glide.with(view)

        // Added to this request only: a default listener of the shared manager would report every
        // later load of any view.
        val requestListener = object: RequestListener<Drawable> {
            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                loadListener?.onSuccess(this@GlideFileImageViewBridge)
                // Returning false, here and on failure, lets Glide go on to update the ImageView
                // target itself.
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                logError("Can not load image. Path: \"$path\"", e)
                loadListener?.onFailure(this@GlideFileImageViewBridge, e?.message)
                return false
            }
        }

        // The image is loaded to fit the requested size, for example 1920 by 1080, rather than the
        // view's own size. ARGB_8888 asks for full colour with an alpha channel.
        val options = RequestOptions().override(actualWidth, actualHeight).format(DecodeFormat.PREFER_ARGB_8888)

        manager.load(path)
                .listener(requestListener)
                .apply(options)
                .signature(ObjectKey(System.currentTimeMillis().toString()))
                .into(imageView)
    }

    override fun setImageLoadListener(loadListener: IFileImageView.IImageLoadListener) {
        this.loadListener = loadListener
    }

    override fun setKeepAspectRatio(keepAspectRatio: Boolean) {
        imageView.scaleType = if (keepAspectRatio) { ImageView.ScaleType.FIT_CENTER } else { ImageView.ScaleType.FIT_XY }
    }

    override fun getOriginalHeight(): Double {
        return actualHeight.toDouble()
    }

    override fun getOriginalWidth(): Double {
        return actualWidth.toDouble()
    }

    /**
     * Any other alignment, null included, falls back to FIT_CENTER.
     */
    fun getNativeScale(alignment: ScaleAlignment?): ImageView.ScaleType {
        return when (alignment) {
            ScaleAlignment.FIT_XY -> ImageView.ScaleType.FIT_XY
            ScaleAlignment.FIT_START -> ImageView.ScaleType.FIT_START
            ScaleAlignment.FIT_END -> ImageView.ScaleType.FIT_END
            else -> ImageView.ScaleType.FIT_CENTER}
    }

    override fun destroy() {
        // Clearing cancels any pending load for this view and releases the bitmap it holds. The
        // app's manager hands it to the view's one and also works while the activity is destroyed.
        Glide.with(imageView.context.applicationContext).clear(imageView)
    }
}
