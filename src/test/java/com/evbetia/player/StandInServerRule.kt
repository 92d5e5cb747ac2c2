package com.evbetia.player

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import com.evbetia.player.app.conf.AndroidAppContext
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ContentServer
import java.io.File

/**
 * Runs the content-server stand-in on a copy of stubs/content, points the app's server settings at
 * this machine, and stops it and Koin after the test.
 */
class StandInServerRule : ExternalResource() {
    private val folder = TemporaryFolder()
    lateinit var content: File
    lateinit var server: ContentServer
    /** The items the viewer starts, in turn: each is recorded as the recent item in the player store. */
    val played = mutableListOf<String>()
    private val recorder = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "lastPlaylistItemKey") prefs.getString(key, null)?.let { played += it }
    }

    override fun before() {
        folder.create()
        content = folder.newFolder("content")
        File("stubs/content").copyRecursively(content)
        server = ContentServer.start(0, content)
        preferences().edit()
            .putString("serverConfiguration", server.baseUrl)
            .putString("syncFrequency", "300")
            // the realtime events service is looked for on this machine, never at Ably's own hosts
            .putString("ably.realtimeHost", "localhost")
            .putString("ably.tls", "false")
            .commit()
        RuntimeEnvironment.getApplication().let { it.getSharedPreferences(it.packageName + "_player", Context.MODE_PRIVATE) }
            .registerOnSharedPreferenceChangeListener(recorder)
    }

    override fun after() {
        server.stop()
        stopKoin()
        folder.delete()
    }

    fun preferences() = RuntimeEnvironment.getApplication().let {
        it.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(it), Context.MODE_PRIVATE)
    }

    /** Runs the main looper until condition holds, while background loads go on. */
    fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
