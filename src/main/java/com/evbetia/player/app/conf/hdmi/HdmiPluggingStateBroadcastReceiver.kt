/*
 * Receives HDMI plug broadcasts and keeps the latest connection state in hdmiState, which stays
 * UNDEFINED until a broadcast with a usable extra arrives. onReceive routes by action: the HDMI
 * plug intent carries a boolean extra and the HDMI audio plug intent carries an int extra. Either
 * one overwrites the state, while other actions are only logged.
 */
package com.evbetia.player.app.conf.hdmi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.status.hdmi.HdmiState

class HdmiPluggingStateBroadcastReceiver : BroadcastReceiver() {

    companion object {
        const val HDMI_PLUGGED_ACTION = "android.intent.action.HDMI_PLUGGED"
        const val HDMI_AUDIO_PLUG_ACTION = "android.media.action.HDMI_AUDIO_PLUG"
        const val STATE_EXTRA = "state"
    }

    var hdmiState = HdmiState.UNDEFINED
        private set

    /**
     * Taken from the AppContext singleton at construction, so AppContext must be ready before this
     * receiver is created.
     */
    val logger: ILogger = AppContext.getInstance().logger

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            HDMI_PLUGGED_ACTION -> {
                readState(intent)
            }
            HDMI_AUDIO_PLUG_ACTION -> {
                readPlugState(intent)
            }
        }
        logger.info(this, "onReceived Action: ${intent.action} HDMIState: $hdmiState")
    }

    private fun readPlugState(intent: Intent) {
        // AudioManager.EXTRA_AUDIO_PLUG_STATE exists only from API 21, so older devices ignore
        // this broadcast.
        if (Build.VERSION.SDK_INT < 21) {
            return
        }
        if (intent.hasExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE)) {
            val plugState = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1)
            logger.debug(this, "readPlugState. ${AudioManager.EXTRA_AUDIO_PLUG_STATE}: $plugState")
            // The -1 default marks a missing value, and it, like any value other than 1 or 0,
            // leaves the previous state unchanged.
            when (plugState) {
                1 -> hdmiState = HdmiState.CONNECTED
                0 -> hdmiState = HdmiState.DISCONNECTED
            }
        }
    }

    private fun readState(intent: Intent) {
        if (intent.hasExtra(STATE_EXTRA)) {
            val state = intent.getBooleanExtra(STATE_EXTRA, false)
            logger.debug(this, "ReadState. $STATE_EXTRA: $state")
            hdmiState =if (state) HdmiState.CONNECTED else HdmiState.DISCONNECTED
        }
    }
}
