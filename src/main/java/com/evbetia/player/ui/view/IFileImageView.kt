package com.evbetia.player.ui.view

/**
 * A view showing an image file.
 */
interface IFileImageView : IView {

    interface IImageLoadListener {
        fun onSuccess(view: IFileImageView)
        fun onFailure(view: IFileImageView, message: String?)
    }

    val imageLoadListener: IImageLoadListener?

    fun setScaleType(alignment: ScaleAlignment?, otherAlignment: ScaleAlignment?)

    fun setScaleType(alignment: ScaleAlignment?)

    /**
     * Loads the file asynchronously, decoded to at most actualWidth x actualHeight pixels.
     */
    fun loadImage(path: String?, actualWidth: Int, actualHeight: Int, flag: Boolean)

    fun setImageLoadListener(loadListener: IImageLoadListener)

    fun setKeepAspectRatio(keepAspectRatio: Boolean)

    fun getOriginalHeight(): Double

    fun getOriginalWidth(): Double

    /**
     * Cancels a pending load and releases the image.
     */
    fun destroy()
}
