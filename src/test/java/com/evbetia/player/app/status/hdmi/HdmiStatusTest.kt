/*
 * Checks that the HDMI state in the player status follows system broadcasts once
 * initScreenServices has run. Until a broadcast comes, the state reads UNDEFINED. A HDMI_PLUGGED
 * broadcast with a boolean "state" and AudioManager's HDMI audio plug broadcast with an int state
 * both set CONNECTED or DISCONNECTED. A HDMI_PLUGGED without its extra leaves the state as it was.
 * Each broadcast is sent through the application and followed by running the main looper, so
 * receivers run before the assertion.
 */
package com.evbetia.player.app.status.hdmi

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import com.evbetia.player.app.conf.AndroidAppContext
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HdmiStatusTest {

    @After
    fun stop() {
        stopKoin()
    }

    @Test
    fun anHdmiPlugBroadcastChangesTheStateInThePlayerStatusJson() {
        val appContext = AndroidAppContext.instance
        appContext.initScreenServices()
        assertEquals("UNDEFINED", appContext.playerStatus.hdmiStatus.statusMap["state"])

        send(Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true))
        // Read from the status JSON, so the state is checked as it is written out, not only in the
        // map.
        assertEquals("CONNECTED", hdmiState(appContext.playerStatus.playerStatusJson))
    }

    @Test
    fun theAudioPlugBroadcastAlsoCountsAndOneWithoutItsExtraChangesNothing() {
        val appContext = AndroidAppContext.instance
        appContext.initScreenServices()
        val state = { appContext.playerStatus.hdmiStatus.statusMap["state"] }

        // Worked example: audio plug state 0 gives DISCONNECTED, and 1 later gives CONNECTED.
        send(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0))
        assertEquals("DISCONNECTED", state())
        // No "state" extra here, so the DISCONNECTED set just before must stay.
        send(Intent("android.intent.action.HDMI_PLUGGED"))
        assertEquals("DISCONNECTED", state())
        send(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1))
        assertEquals("CONNECTED", state())
    }

    private fun send(intent: Intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent)
        // Robolectric delivers these broadcasts on the main looper, so nothing is received until
        // it runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun hdmiState(json: String) =
        JsonParser.parseString(json).asJsonObject.getAsJsonObject("hdmiStatus").get("state").asString
}
