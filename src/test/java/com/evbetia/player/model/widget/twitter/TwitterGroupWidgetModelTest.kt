package com.evbetia.player.model.widget.twitter

import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.model.ScreenPlayerModel
import com.evbetia.player.model.item.CompositeItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Twitter widgets of a composite item against the Twitter API stand-in. */
@RunWith(RobolectricTestRunner::class)
class TwitterGroupWidgetModelTest {

    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun reloadsLessOftenAfterHttpErrors() {
        standIn.preferences().edit().putString("twitter.apiUrl", standIn.server.baseUrl + "/twitter").commit()
        // every request is over the rate limit; the account of token 9999 does not exist
        File(standIn.content, "twitter/rate-limit").writeText("0")
        fun widget(id: String, reloadSeconds: Int, token: String) =
            """{"type": "twitter", "widgetId": "$id", "query": "signage", "reloadInterval": $reloadSeconds, "tokenData": {"token": "$token"}}"""
        File(standIn.content, "screens/errors.json").writeText("""
            {"screenKey": "errors", "playlists": [{"playlistKey": "main", "playlistItems": [
              {"type": "CONTENT", "creativeKey": "board", "duration": 30, "widgets": [
                ${widget("limited", 60, "1001-a:b")}, ${widget("slow", 300, "1002-a:b")}, ${widget("refused", 60, "9999-a:b")}]}]}]}
        """)
        val model = ScreenPlayerModel(AndroidAppContext.instance, "errors", 640, 360, false)
        model.activateUpdate()
        standIn.waitFor("the screen") { model.screen.hasItems() }
        val widgets = (model.screen.playlists[0].playlistItems[0] as CompositeItem).widgets
        standIn.waitFor("the errors") { widgets.all { it.hasError() } }

        // a rate limit slows a reload to 2 minutes, not one already slower; other errors to 1 hour
        assertEquals(listOf(120_000, 300_000, 3_600_000), widgets.map { it.updateHandler.updateInterval })
        model.terminate()
    }
}
