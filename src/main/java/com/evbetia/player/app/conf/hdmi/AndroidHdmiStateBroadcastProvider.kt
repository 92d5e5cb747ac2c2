/*
 * Tracks the HDMI connection by registering a HdmiPluggingStateBroadcastReceiver for the HDMI plug
 * and HDMI audio plug broadcasts, then reporting whatever state that receiver last recorded.
 * register must run before getCurrentHdmiState can return anything but UNDEFINED, and each
 * register should be paired with one unregister.
 */
package com.evbetia.player.app.conf.hdmi

import android.content.Context
import android.content.IntentFilter

import com.evbetia.player.app.status.hdmi.HdmiState
import com.evbetia.player.app.status.hdmi.IHdmiStateProvider

class AndroidHdmiStateBroadcastProvider(val context: Context) : IHdmiStateProvider {

    private val hdmiStateReceiver = HdmiPluggingStateBroadcastReceiver()

    override fun getCurrentHdmiState(): HdmiState {
        return hdmiStateReceiver.hdmiState
    }

    override fun register() {
        val filter = IntentFilter()
        filter.addAction(HdmiPluggingStateBroadcastReceiver.HDMI_PLUGGED_ACTION)
        filter.addAction(HdmiPluggingStateBroadcastReceiver.HDMI_AUDIO_PLUG_ACTION)
        context.registerReceiver(hdmiStateReceiver, filter)
    }

    override fun unregister() {
        // Android throws IllegalArgumentException if the receiver was never registered.
        context.unregisterReceiver(hdmiStateReceiver)
    }
}
