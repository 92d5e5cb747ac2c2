/*
 * Creates a plain ImageView for the given context and exposes it only through a
 * GlideFileImageViewBridge.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import android.content.Context
import android.widget.ImageView

import com.evbetia.player.ui.view.IFileImageView

class GlideFileImageView(context: Context) {

    val fileImageViewBridge: IFileImageView = GlideFileImageViewBridge(ImageView(context))
}
