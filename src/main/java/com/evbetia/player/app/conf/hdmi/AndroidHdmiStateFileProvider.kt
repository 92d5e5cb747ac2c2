/*
 * Reads the HDMI connection state on demand from a sysfs file, so register and unregister have
 * nothing to do. The first time the file is missing or a read throws, a flag shared by all
 * instances is set. From then on every call returns UNDEFINED without touching the file.
 */
package com.evbetia.player.app.conf.hdmi

import com.evbetia.player.app.status.hdmi.HdmiState
import com.evbetia.player.app.status.hdmi.IHdmiStateProvider
import com.evbetia.player.model.base.Loggable

import java.io.File

import org.apache.commons.io.FileUtils

class AndroidHdmiStateFileProvider() : Loggable(), IHdmiStateProvider {

    companion object
    {
        // Volatile so that a failure recorded on one thread is seen by reads on any other thread.
        @Volatile var hdmiDetectFailed:Boolean=false
    }

    override fun getCurrentHdmiState(): HdmiState {
        return getHdmiState()
    }

    override fun register() {

    }

    override fun unregister() {

    }

    private fun getHdmiState(): HdmiState {
        var hdmiState: HdmiState = HdmiState.UNDEFINED
        if (!hdmiDetectFailed) {
            // todo get this hardcoded path from boot configuration?
            val path = "/sys/class/display/display0.HDMI/connect"
            val hdmiFile = File(path)
            try {
                if (hdmiFile.exists()) {
                    val content: String = FileUtils.readFileToString(hdmiFile)

                    // Trimming every char up to space drops a trailing newline, so "1\n" gives
                    // CONNECTED, while "0" or any other content gives DISCONNECTED.
                    hdmiState = if ("1" == content.trim { it <= ' ' })
                        HdmiState.CONNECTED
                    else
                        HdmiState.DISCONNECTED

                    logInfo("HDMI status: " + hdmiState.name)
                } else {
                    hdmiDetectFailed = true
                }
            } catch (ex: Exception) {
                logWarning("Unable to get the HDMI status from '${path}'", ex)
                hdmiDetectFailed = true
            }
        }
        return hdmiState
    }
}
