package com.evbetia.player.app.status.hdmi

import com.evbetia.player.app.status.IStatus

/**
 * Reports the state of the provider the app registered with [setHdmiStateProvider]; empty while
 * none is registered.
 */
class HdmiStatus : IStatus {

    override fun getStatusMap(): Map<String, Any> {
        val provider = hdmiStateProvider ?: return emptyMap()
        return mapOf("state" to provider.getCurrentHdmiState().name)
    }

    override fun getStatusName(): String = "hdmiStatus"

    companion object {
        @Volatile
        private var hdmiStateProvider: IHdmiStateProvider? = null

        @JvmStatic
        fun setHdmiStateProvider(provider: IHdmiStateProvider?) {
            hdmiStateProvider = provider
        }
    }
}
