/*
 * Plays screens from standIn in a ViewerActivity under Robolectric and checks composite items.
 * These include the video of a render widget, tweets shown in a TextView, a touch popup holding a
 * WebView, and touch areas that move the slideshow, open an app and send HTTP requests and events.
 * play must run first: it installs the ShadowMediaPlayer hooks and sets the screen key before it
 * builds the activity. Time moves only when the main looper is idled, through runUntil, idleFor
 * and touch. played records item keys in play order for the assertions, and several tests write
 * their own screen JSON into standIn.content before calling play.
 */
package com.evbetia.player.ui.item

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.webserver.EvbetiaHTTPD
import com.evbetia.player.app.webserver.EvbetiaHTTPDManager
import com.evbetia.player.model.update.HttpBinaryUpdateHandler
import com.evbetia.player.model.widget.base.render.VideoRenderWidgetModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** Composite items with widgets, played in the viewer from the content-server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
class CompositeItemPresenterTest {

    @get:Rule
    val standIn = StandInServerRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Item keys in the order the player showed them, read from the rule on each access.
     */
    private val played get() = standIn.played
    /**
     * Every MediaPlayer shadow created during the test, collected by the create listener that play
     * installs.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    private lateinit var viewer: ActivityController<ViewerActivity>

    private fun play(screenKey: String) {
        // Every media source reports a 10 000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        AndroidAppContext.instance.sharedStore.setScreenKey(screenKey)
        // setup() takes the activity through create, start and resume, and makes it visible.
        viewer = Robolectric.buildActivity(ViewerActivity::class.java).setup()
    }

    /** Lets the player run (animations and item durations too) until condition holds. */
    private fun runUntil(what: String, condition: () -> Boolean) = standIn.waitFor(what) {
        // Each check first advances the main looper by 50 ms of fake time, so posted work,
        // animations and item timers run between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Sends a down and an up at the same point and time, which makes a tap, to the whole window.
     */
    private fun touch(x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            viewer.get().window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
        // Runs what the tap posted without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search that returns the first view of the given type, counting the view itself.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    private fun snapshot(name: String) {
        val decor = viewer.get().window.decorView
        // Robolectric draws ended view animations at the time of the last frame; they are done
        fun clear(view: View) {
            // Only ended animations are cleared; running ones stay.
            if (view.animation?.hasEnded() == true) view.clearAnimation()
            if (view is ViewGroup) (0 until view.childCount).forEach { clear(view.getChildAt(it)) }
        }
        clear(decor)
        // Needs a laid-out decor view; the NATIVE graphics mode on this class draws real pixels
        // into the bitmap.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // A dialog has its own window outside the decor view, so a showing dialog is drawn centred
        // on top.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            canvas.translate((decor.width - it.width) / 2f, (decor.height - it.height) / 2f)
            it.draw(canvas)
        }
        // The file path is relative to the working directory.
        File("target/widgets-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun playsTheRenderedVideoAndShowsTheTweetsOfItsWidgets() {
        standIn.preferences().edit().putString("twitter.apiUrl", standIn.server.baseUrl + "/twitter").commit()
        play("widgets")
        // The cache name comes from the full URL, so this is the cached file for clip.mp4.
        val clip = AndroidAppContext.instance.cacheManager.getCachedFile(
            "media/" + HttpBinaryUpdateHandler.createCacheName(standIn.server.baseUrl + "/media/clip.mp4"))
        // Waits for a player that has started on exactly the cached file.
        runUntil("the video") { players.any { it.state == ShadowMediaPlayer.State.STARTED && it.dataSource == DataSource.toDataSource(clip.absolutePath) } }
        // Equal lengths show that the download completed.
        assertEquals(File(standIn.content, "media/clip.mp4").length(), clip.length())
        // The first TextView in the tree is where the tweets are expected to appear.
        runUntil("the tweets") { find(viewer.get().window.decorView, TextView::class.java) != null }
        // the two tweets that mention "signage", newest first
        assertEquals("Signage News: Digital signage at the airport: 40 screens now play the new schedule.\n\n"
                + "Lobby Cafe: Our menu board is digital signage too: today's soup is tomato.",
            find(viewer.get().window.decorView, TextView::class.java)!!.text.toString())
        snapshot("widgets")
        // Walks the activity down through pause, stop and destroy.
        viewer.pause().stop().destroy()
    }

    @Test
    fun aRenderWidgetGivenAnotherVideoLoadsIt() {
        // A bare widget outside any screen, so setRenderData is checked on its own.
        val widget = VideoRenderWidgetModel()
        widget.init(0)
        val clip = standIn.server.baseUrl + "/media/clip.mp4"
        widget.setRenderData(clip, "Board", "clip", "1")
        runUntil("the video") { widget.media?.name == HttpBinaryUpdateHandler.createCacheName(clip) }
        // The query string changes the URL and therefore the cache name, so the new file has to be
        // loaded.
        widget.setRenderData("$clip?v=2", "Board", "clip", "1")
        runUntil("the other video") { widget.media?.name == HttpBinaryUpdateHandler.createCacheName("$clip?v=2") }
    }

    @Test
    fun startsOnceTheVideoOfItsWidgetIsLoadedAndListsItMeanwhile() {
        play("widgets")
        val clip = AndroidAppContext.instance.cacheManager.getCachedFile(
            "media/" + HttpBinaryUpdateHandler.createCacheName(standIn.server.baseUrl + "/media/clip.mp4"))
        val shown = mutableSetOf<String>()
        // Collects every text shown while waiting, since the loading text may be gone by the time
        // the item plays.
        runUntil("the board") {
            fun texts(view: View): List<String> = if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
                else listOfNotNull((view as? TextView)?.text?.toString())
            shown += texts(viewer.get().window.decorView)
            played.isNotEmpty()
        }
        assertEquals(File(standIn.content, "media/clip.mp4").length(), clip.length())
        // At some point a text must have named the widget's video while it was loading.
        assertTrue(shown.toString(), shown.any { it.startsWith("Board: " + standIn.server.baseUrl + "/media/clip.mp4") })
        viewer.pause().stop().destroy()
    }

    @Test
    fun aTouchOnTheItemOpensItsPopupUntilItsPageIsDoneOrItsTimeIsUp() {
        val page = standIn.server.baseUrl + "/media/menu.html"
        File(standIn.content, "screens/popup.json").writeText("""
            {"screenKey": "popup", "playlists": [{"playlistKey": "main", "playlistItems": [
              {"type": "CONTENT", "creativeKey": "board", "duration": 60, "widgets": [], "creativeProperties":
               "touch.popupUrl=$page,touch.dismissDelay=20000,touch.dismissUrlPattern=.*/done,touch.dismissUrlDelay=1000"}]}]}
        """)
        play("popup")
        runUntil("the board") { played.isNotEmpty() }
        // Lets the item settle before the touch.
        idleFor(2)

        // The centre of the 640 x 360 screen.
        touch(320f, 180f)
        val popup = ShadowDialog.getLatestDialog()
        val web = find(popup.window!!.decorView, WebView::class.java)!!
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        // the page goes on to its end
        shadowOf(web).webViewClient.onPageFinished(web, "$page/done")
        assertTrue(popup.isShowing)
        // Once the 1000 ms dismissUrlDelay has passed, the popup is closed.
        idleFor(1)
        assertFalse(popup.isShowing)

        touch(320f, 180f)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // 20 s of idle reaches dismissDelay without any page event.
        idleFor(20)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        viewer.pause().stop().destroy()
    }

    @Test
    fun touchAreasRunTheirActions() {
        // another player's web server
        val port = ServerSocket(0).use { it.localPort }
        // A second server with its own manager acts as the other player; the test later reads its
        // counter.
        val otherPlayer = EvbetiaHTTPDManager(AndroidAppContext.instance)
        val webServer = EvbetiaHTTPD(port, otherPlayer).apply { start() }
        // an application to open
        val menuApp = ComponentName("com.example.menu", "com.example.menu.Main")
        // Registers a launcher activity for the package, so openApplication can resolve and start
        // it.
        shadowOf(app.packageManager).addActivityIfNotPresent(menuApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(menuApp, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val page = standIn.server.baseUrl + "/media/menu.html"
        // Each area is a 160 x 180 cell, with column 0 to 3 and row 0 to 1, tiling the 640 x 360
        // screen. The JSON is left unclosed so each caller can append its own fields and the
        // closing brace.
        fun area(column: Int, row: Int, action: String) =
            """{"type": "touch", "left": ${column * 160}, "top": ${row * 180}, "width": 160, "height": 180, "action": "$action""""
        File(standIn.content, "screens/touch.json").writeText("""
            {"screenKey": "touch", "playlists": [{"playlistKey": "main", "playlistItems": [
              {"type": "PHOTO", "creativeKey": "red", "duration": 5, "mediaUrl": "/media/red.png"},
              {"type": "CONTENT", "creativeKey": "board", "duration": 30, "widgets": [
                ${area(0, 0, "slideshowNext")}},
                ${area(1, 0, "slideshowPrevious")}},
                ${area(2, 0, "slideshowPause")}, "slideshowPauseDuration": 60000},
                ${area(3, 0, "creative")}, "targetCreativeKey": "blue"},
                {"type": "video", "left": 0, "top": 180, "width": 160, "height": 180, "mediaUrl": "/media/clip.mp4",
                 "touch": {"action": "openWebPage", "webPopup": {"url": "$page"}}},
                ${area(1, 1, "sendHttpRequest")}, "httpRequest": {"url": "http://localhost:$port/counter?counter=1"}},
                ${area(2, 1, "sendEvent")}, "event": {"eventName": "touched", "playerIp": "localhost", "port": $port}},
                ${area(3, 1, "openApplication")}, "application": {"packageName": "com.example.menu"}}]},
              {"type": "PHOTO", "creativeKey": "blue", "duration": 5, "mediaUrl": "/media/blue.png", "playOnlyOnEvent": true},
              {"type": "PHOTO", "creativeKey": "green", "duration": 5, "mediaUrl": "/media/green.png", "playOnlyOnEvent": true,
               "eventTypesList": ["touched"]}]}]}
        """)
        play("touch")
        // The red photo plays first, then the board.
        runUntil("the board") { played.lastOrNull() == "board" }
        idleFor(2)

        // (80, 270) is column 0, row 1: the video widget, whose touch opens the page in a popup.
        touch(80f, 270f)
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing)
        assertEquals(page, shadowOf(find(popup.window!!.decorView, WebView::class.java)).lastLoadedUrl)
        snapshot("web-popup")
        popup.dismiss()

        // (560, 270) is column 3, row 1: openApplication, so the next started activity belongs to
        // the menu app.
        touch(560f, 270f)
        assertEquals("com.example.menu", shadowOf(app).nextStartedActivity.component!!.packageName)

        // Column 1, row 1 sends the HTTP request to the other server's counter.
        touch(240f, 270f)
        standIn.waitFor("the HTTP request") { otherPlayer.counter == 1 }

        // the event makes the other player (here this one) play its item next
        touch(400f, 270f)
        // Once the event is sent, a cache file named after its target host appears.
        standIn.waitFor("the event") { AndroidAppContext.instance.cacheManager.getCachedFile("touchWidgetModel.sendEvent.localhost").exists() }
        // Column 2, row 0 pauses the slideshow for 60000 ms.
        touch(400f, 90f)
        // 40 s runs past the board's 30 s but stays inside the 60 s pause.
        idleFor(40)
        assertEquals("the board is held past its 30 s", "board", played.last())
        // Column 0, row 0 moves on; after the touched event, green, which waits for that event, is
        // expected next.
        touch(80f, 90f)
        runUntil("the next item") { played.last() != "board" }
        assertEquals("green", played.last())

        runUntil("the board") { played.last() == "board" }
        idleFor(2)
        // Column 3, row 0 jumps to the creative blue.
        touch(560f, 90f)
        runUntil("the creative") { played.last() != "board" }
        assertEquals("blue", played.last())

        runUntil("the board") { played.last() == "board" }
        idleFor(2)
        // Column 1, row 0 goes back, and the item before the board is red.
        touch(240f, 90f)
        runUntil("the previous item") { played.last() != "board" }
        // Red comes before each board; green follows the event, blue the creative jump, and red
        // the step back.
        assertEquals(listOf("red", "board", "green", "red", "board", "blue", "red", "board", "red"), played)
        viewer.pause().stop().destroy()
        // Stops the server this test started.
        webServer.stop()
    }
}
