/*
 * Combines the broadcast-based and file-based HDMI providers into one IHdmiStateProvider. Queries
 * go to them in list order, and the first answer other than UNDEFINED wins. A state reported by
 * broadcast therefore takes priority, and the sysfs read runs only while no broadcast has set a
 * state. register and unregister are forwarded to each provider.
 */
package com.evbetia.player.app.conf.hdmi

import android.content.Context

import com.evbetia.player.app.status.hdmi.HdmiState
import com.evbetia.player.app.status.hdmi.IHdmiStateProvider
import com.evbetia.player.model.base.Loggable

class AndroidHdmiStateProvider(context: Context) : Loggable(), IHdmiStateProvider {

    private val providers : MutableList<IHdmiStateProvider> = mutableListOf()

    init {
        providers.add(AndroidHdmiStateBroadcastProvider(context))
        providers.add(AndroidHdmiStateFileProvider())
    }

    override fun getCurrentHdmiState(): HdmiState {
        return getHdmiState()
    }

    // first provider that knows the state wins
    private fun getHdmiState(): HdmiState {
        for (provider in providers) {
            val state = provider.getCurrentHdmiState()
            if (state != HdmiState.UNDEFINED)
                return state
        }
        return HdmiState.UNDEFINED
    }

    override fun register() {
        for (provider in providers) {
            provider.register()
        }
    }

    override fun unregister() {
        for (provider in providers) {
            provider.unregister()
        }
    }
}
