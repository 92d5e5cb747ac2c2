/*
 * Contract for starting, stopping and querying HDMI state tracking.
 */
package com.evbetia.player.app.status.hdmi

interface IHdmiStateProvider {
    fun register()
    fun unregister()
    fun getCurrentHdmiState(): HdmiState
}
