package com.evbetia.player.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.model.update.HttpBinaryUpdateHandler
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewerActivityTest {

    @get:Rule
    val standIn = StandInServerRule()

    private val played = mutableListOf<String>()
    /** Each item the viewer starts is recorded as the recent item in the player store. */
    private val recorder = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "lastPlaylistItemKey") played += prefs.getString(key, null)!!
    }

    @Test
    fun playsTheScreenItemsInTurn() {
        // Robolectric's media player plays only sources it is told about: the clip, as cached
        val clipUrl = standIn.server.baseUrl + "/media/clip.mp4"
        val clip = AndroidAppContext.instance.cacheManager.getCachedFile("media/" + HttpBinaryUpdateHandler.createCacheName(clipUrl))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        AndroidAppContext.instance.sharedStore.setScreenKey("lobby")
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.packageName + "_player", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(recorder)
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java).setup()
        standIn.waitFor("the first item") { played.isNotEmpty() }
        while (played.size < 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        assertEquals(listOf("red", "clip", "blue", "green", "red"), played)
        viewer.pause().stop().destroy()
    }
}
