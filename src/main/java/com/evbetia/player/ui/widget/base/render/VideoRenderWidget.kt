/*
 * Passes item view updates on to the base video widget only once its model is completely loaded
 * and has media; otherwise the update is silently dropped.
 */
package com.evbetia.player.ui.widget.base.render

import com.evbetia.player.model.ModelUpdateInfo
import com.evbetia.player.model.widget.VideoWidgetModel
import com.evbetia.player.ui.widget.VideoWidget

class VideoRenderWidget: VideoWidget() {
    override fun updateItemView(info: ModelUpdateInfo<out VideoWidgetModel>) {
        if (model.isCompletelyLoaded && model.media != null) {
            super.updateItemView(info)
        }
    }
}
