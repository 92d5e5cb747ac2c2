/*
 * Runs ScreenPlayerModel against the content server of StandInServerRule. The lobby screen is
 * loaded, cached, rotated and updated as its JSON file is edited. A slow download through
 * HttpBinaryUpdateHandler sends progress while it loads. Items whose schedule or legacy start and
 * expire dates lie in the past are skipped, and an unknown key or a stopped server becomes the
 * model's error. Every model is made through play, which starts its updates and records it, so
 * terminate in @After ends them all.
 */
package com.evbetia.player.model

import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.model.base.IModelListener
import com.evbetia.player.model.item.PhotoItem
import com.evbetia.player.model.item.VideoItem
import com.evbetia.player.model.update.HttpBinaryUpdateHandler
import com.evbetia.player.model.update.UpdateHandlerBase
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/** ScreenPlayerModel against the content-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreenPlayerModelTest {

    @get:Rule
    val standIn = StandInServerRule()

    private val models = mutableListOf<ScreenPlayerModel>()

    @After
    fun terminate() {
        models.forEach { it.terminate() }
    }

    private fun play(key: String) =
        ScreenPlayerModel(AndroidAppContext.instance, key, 640, 360, false).also {
            models += it
            it.activateUpdate()
        }

    /**
     * Passes the condition by name to the rule's waitFor, which polls it until it holds.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = standIn.waitFor(what, condition = condition)

    /**
     * Creative keys of all playlists in playlist order, then item order.
     */
    private fun keys(model: ScreenPlayerModel) =
        model.screen.playlists.flatMap { playlist -> playlist.playlistItems.map { it.creativeKey } }

    @Test
    fun loadsCachesAndPlaysAScreenAndKeepsItsChanges() {
        val updates = mutableListOf<Int>()
        val model = play("lobby")
        model.addModelListener(IModelListener { updates += it.updateType })
        // Waits until the elements have finished loading too, so the video file is complete before
        // its length is compared.
        waitFor("the screen") { model.screen.hasItems() && model.screen.isLoadingElementsFinished }

        assertEquals(listOf("main", "second"), model.screen.playlists.map { it.playlistKey })
        assertEquals(listOf("red", "clip", "blue", "green"), keys(model))
        val items = model.screen.playlists.flatMap { it.playlistItems }
        assertTrue(items[0] is PhotoItem && items[1] is VideoItem)
        // The cached video has as many bytes as the source file, so the whole file came down.
        assertEquals(File(standIn.content, "media/clip.mp4").length(), (items[1] as VideoItem).media!!.length())
        assertTrue(updates.contains(UpdateHandlerBase.UPDATE_PROGRESS))
        // The screen JSON is cached under "screen." plus its key.
        assertTrue(AndroidAppContext.instance.cacheManager.getCachedString("screen.lobby").contains("\"lobby\""))
        // the player configuration named by the screen is applied
        waitFor("the player configuration") { AndroidAppContext.instance.playerInfo.playerName == "Lobby display" }
        // a switch is kept as the settings screen keeps it (getBoolean throws on text)
        assertTrue(standIn.preferences().getBoolean("keepScreenOn", false))

        val rotator = PlaylistRotator(model.screen)
        // Five steps over four items wrap around, so the fifth is red again.
        val played = (1..5).map { rotator.nextItem(); rotator.item.creativeKey }
        assertEquals(listOf("red", "clip", "blue", "green", "red"), played)

        // a changed screen is taken on the next poll
        val screen = File(standIn.content, "screens/lobby.json")
        // Adds an item "blue2" right after blue's label, so its JSON object closes the blue item
        // and opens the new one. replace acts on each "Blue" in the file.
        screen.writeText(screen.readText().replace("\"Blue\"", "\"Blue\"}, {\"type\": \"PHOTO\", \"creativeKey\": \"blue2\", \"orderKey\": \"4\", \"duration\": 5, \"mediaUrl\": \"/media/blue.png\", \"creativeLabel\": \"Blue 2\""))
        // Moves the file's modified time ahead of now, so the next poll sees the screen as
        // changed.
        screen.setLastModified(System.currentTimeMillis() + 5_000)
        waitFor("the changed screen") { keys(model).contains("blue2") }
        assertEquals(listOf("red", "clip", "blue", "blue2", "green"), keys(model))

        // a playlist that comes without its item list reads as empty, and its old items end
        val green = model.screen.playlists[1].playlistItems[0]
        // Replaces the second playlist's item array with null. The pattern stops at the first ],
        // so it only fits while those items contain no array.
        screen.writeText(screen.readText().replace(Regex("(\"second\",\\s*\"playlistItems\": )\\[[^\\]]*]"), "$1null"))
        // Set further ahead than the earlier 5 s, so the modified time still moves forward.
        screen.setLastModified(System.currentTimeMillis() + 10_000)
        waitFor("the screen without green") { !keys(model).contains("green") }
        assertEquals(listOf("red", "clip", "blue", "blue2"), keys(model))
        // Green, dropped with its playlist's items, ends, and the model has no error.
        assertTrue(green.isTerminated && !model.hasError())
    }

    @Test
    fun aSlowDownloadDispatchesItsProgressWhileItLoads() {
        val png = File(standIn.content, "media/red.png").readBytes()
        val slow = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // Sends the PNG in 50-byte parts with a flush and a 300 ms pause after each, so the
        // download takes several seconds and progress can be seen part way.
        slow.createContext("/red.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            for (part in png.toList().chunked(50)) {
                exchange.responseBody.write(part.toByteArray())
                exchange.responseBody.flush()
                Thread.sleep(300)
            }
            exchange.close()
        }
        slow.start()
        val item = PhotoItem()
        // Binds the handler to the item, so its progress is dispatched to the item's listeners.
        val handler = HttpBinaryUpdateHandler(item, "http://localhost:${slow.address.port}/red.png", "media/slow.png", false, null)
        item.setUpdateHandler(handler)
        val progress = mutableListOf<Long>()
        item.addModelListener(IModelListener { if (it.updateType == UpdateHandlerBase.UPDATE_PROGRESS) progress += handler.loadProgress })
        // The update runs on its own thread while this thread polls, and each poll moves
        // Robolectric's clock 500 ms ahead.
        Thread { handler.performUpdate() }.start()
        waitFor("the download") { ShadowSystemClock.advanceBy(Duration.ofMillis(500)); handler.isLoadComplete }
        slow.stop(0)
        // At least one progress value lies strictly between 0 and the file's size, so progress
        // came during the download and not only at its end. The list is the failure message.
        assertTrue(progress.toString(), progress.any { it in 1 until png.size })
    }

    @Test
    fun itemsOutsideTheirScheduleAreSkipped() {
        // Only "now" has no dates. "past" has a schedule range in 2001, and "legacy-past" has
        // start and expire dates in 2001.
        File(standIn.content, "screens/timed.json").writeText("""
            {"screenKey": "timed", "playlists": [{"playlistKey": "main", "playlistItems": [
              {"type": "PHOTO", "creativeKey": "now", "duration": 5, "mediaUrl": "/media/red.png"},
              {"type": "PHOTO", "creativeKey": "past", "duration": 5, "mediaUrl": "/media/blue.png",
               "schedulingConfig": {"schedules": [{"dates": [{"from": "2001-01-01 00:00:00", "to": "2001-02-01 00:00:00"}]}]}},
              {"type": "PHOTO", "creativeKey": "legacy-past", "duration": 5, "mediaUrl": "/media/green.png",
               "startDate": "2001-01-01 00:00:00", "expireDate": "2001-02-01 00:00:00"}]}]}
        """)
        val model = play("timed")
        waitFor("the screen") { model.screen.hasItems() }

        val rotator = PlaylistRotator(model.screen)
        val played = (1..3).map { rotator.nextItem(); rotator.item.creativeKey }
        // Three steps give "now" each time, so both dated items are left out of the rotation.
        assertEquals(listOf("now", "now", "now"), played)
    }

    @Test
    fun aWrongKeyOrAServerErrorIsTheModelsError() {
        val wrong = play("no-such-screen")
        waitFor("the error") { wrong.hasError() }
        // The server's 404 for an unknown key shows up in the error text, which is also the
        // failure message.
        assertTrue(wrong.errorText, wrong.errorText.contains("404"))

        standIn.server.stop()
        val unreachable = play("lobby")
        waitFor("the error") { unreachable.hasError() }
    }
}
