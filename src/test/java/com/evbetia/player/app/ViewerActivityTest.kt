package com.evbetia.player.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.TextView
import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.service.events.models.RemoteEvent
import com.evbetia.player.app.service.events.models.RemoteEventData
import com.evbetia.player.app.services.sound.SoundServiceMediaPlayer
import com.evbetia.player.model.update.HttpBinaryUpdateHandler
import com.evbetia.player.platform.impl.ui.PresenterTransitionAndroid
import com.evbetia.player.ui.view.IView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ViewerActivityTest {

    @get:Rule
    val standIn = StandInServerRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read reaches the list the rule fills as items start.
     */
    private val played get() = standIn.played

    /**
     * The same player store that the rule's listener watches for lastPlaylistItemKey.
     */
    private fun playerStore() = app.getSharedPreferences(app.packageName + "_player", Context.MODE_PRIVATE)

    /** Opens the viewer for the screen key, as the entry screen does, and waits for its first item. */
    private fun play(screenKey: String, intent: Intent? = null): ActivityController<ViewerActivity> {
        // The key is stored before the activity is built, so it is the key the viewer loads.
        AndroidAppContext.instance.sharedStore.setScreenKey(screenKey)
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java, intent).setup()
        standIn.waitFor("the first item") { played.isNotEmpty() }
        return viewer
    }

    /** Writes a screen of one playlist; a rewrite is newer by whole seconds, as HTTP dates go. */
    private fun screen(key: String, vararg items: String) = File(standIn.content, "screens/$key.json").apply {
        // The old time is read before writing, and the new time is at least two seconds past it:
        // if the first write got time T and the rewrite comes 300 ms later, the rewrite is dated T
        // + 2000 ms.
        val modified = lastModified()
        // Each item is a JSON object, and the objects are joined with commas into the playlist's
        // array.
        writeText("""{"screenKey": "$key", "playlists": [{"playlistKey": "main", "playlistItems": [${items.joinToString()}]}]}""")
        setLastModified(maxOf(System.currentTimeMillis(), modified + 2_000))
    }

    /**
     * Lists the view and all its descendants depth-first, used to search a whole window for a text
     * or for a moved view.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Robolectric's media player plays only sources it is told about: the clip, as cached. */
    private fun knowTheClip() {
        val clipUrl = standIn.server.baseUrl + "/media/clip.mp4"
        // The clip is looked up where the cache keeps downloaded media, under media/ with a name
        // made from its full URL; MediaInfo(1000, 0) gives it a one-second length and no
        // preparation delay.
        val clip = AndroidAppContext.instance.cacheManager.getCachedFile("media/" + HttpBinaryUpdateHandler.createCacheName(clipUrl))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
    }

    @Test
    fun playsTheScreenItemsInTurn() {
        knowTheClip()
        val viewer = play("lobby")
        // Each half-second step lets timed items end; the loop goes on until five starts are
        // recorded, so the list has wrapped back to its first item.
        while (played.size < 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        assertEquals(listOf("red", "clip", "blue", "green", "red"), played)
        viewer.pause().stop().destroy()
    }

    @Test
    fun showsAnErrorInPlaceOfAnItemWhoseMediaFailed() {
        // Notifications are turned on so that the download failure is shown on screen.
        standIn.preferences().edit().putBoolean("showNotifications", true).commit()
        screen("broken", """{"type": "PHOTO", "creativeKey": "gone", "creativeLabel": "Gone", "duration": 5, "mediaUrl": "/media/gone.png"}""")
        val viewer = play("broken")
        // The server answers 404 for the missing media, and the wait searches every view of the
        // window for the message.
        standIn.waitFor("the error") {
            views(viewer.get().window.decorView).any { it is TextView && it.text.contains("Download of Gone has failed: HTTP error: 404") }
        }
        viewer.pause().stop().destroy()
    }

    @Test
    fun aTimedScheduleStartsItsItem() {
        fun timed(schedule: String) = screen("timed",
            """{"type": "PHOTO", "creativeKey": "red", "duration": 600, "mediaUrl": "/media/red.png"}""",
            """{"type": "PHOTO", "creativeKey": "green", "duration": 600, "mediaUrl": "/media/green.png",
                "schedulingConfig": {"schedules": [{"timingOptions": {"forceStartTime": true, "forceDuration": true}, $schedule}]}}""")
        // Green's first schedule lies far ahead, so only red can play at first.
        timed(""""dates": [{"from": "2098-01-01 00:00:00", "to": "2099-01-01 00:00:00"}]""")
        val viewer = play("timed")
        // the server moves green's schedule to start in 6 s; red would play for 10 minutes
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 3600 + it.get(Calendar.MINUTE) * 60 + it.get(Calendar.SECOND) }
        // Now counted in seconds since midnight: 14:05:30 gives 50730. The rewrite opens green's
        // window at now + 6 and closes it at now + 600.
        timed(""""hoursOfDay": [{"from": ${now + 6}, "to": ${now + 600}}]""")
        // The wait is the rule's 20 s, so green has to start from its schedule, not after red's
        // duration runs out.
        standIn.waitFor("the timed start") { played.size > 1 }
        assertEquals(listOf("red", "green"), played)
        viewer.pause().stop().destroy()
    }

    @Test
    fun aTriggeredPopupShowsOverTheScreenAndPlaysItsSounds() {
        // bell plays only on a DOORBELL event, as a popup over the middle of the screen: left and
        // top at 25 %, width and height at 50 %.
        screen("pop", """{"type": "PHOTO", "creativeKey": "red", "duration": 2, "mediaUrl": "/media/red.png"}""",
            """{"type": "PHOTO", "creativeKey": "bell", "duration": 4, "mediaUrl": "/media/blue.png",
                "playOnlyOnEvent": true, "eventTypesList": ["DOORBELL"],
                "config": {"popupConfig": {"position": {"units": "percent", "left": 25, "top": 25, "width": 50, "height": 50},
                    "backgroundFill": {"color": 0, "alpha": 0.5}, "animationType": "fadeIn"}}}""")
        // The sounds need only exist on disk; the shadow player plays them by the 500 ms length
        // registered for each path.
        val sounds = listOf("ding.mp3", "dong.mp3").map { File(standIn.content, it).apply { writeBytes(ByteArray(64)) }.absolutePath }
        sounds.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(500, 0)) }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer created from here on is collected in order, so the order of sources
        // can be checked.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        val viewer = play("pop")
        // The event goes straight to the events handler the viewer uses, with the sound paths in
        // its data map.
        KoinJavaComponent.get<EventsHandler>(EventsHandler::class.java)
            .onRemoteEvent(RemoteEvent("DOORBELL", null, RemoteEventData(null, mapOf("sounds" to sounds))))
        val screenView = viewer.get().findViewById<View>(android.R.id.content)!!
        var popup: View? = null
        var steps = 0
        // Runs until the popup is found, two players exist and both have reached END, in at most
        // 300 steps of 100 ms, that is 30 s of looper time.
        while (popup == null || players.size < 2 || players.any { it.state != ShadowMediaPlayer.State.END }) {
            check(++steps < 300) { "no popup with its sounds" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The popup is the first view moved right; with left at 25 % on, say, a 480-wide
            // content view, translationX becomes 120.
            popup = views(screenView).firstOrNull { it.translationX > 0 }
        }
        // at a quarter of the screen, over it; the sounds played one after the other
        assertEquals(screenView.width / 4f, popup!!.translationX, 1f)
        assertEquals(screenView.height / 4f, popup.translationY, 1f)
        assertEquals(sounds.map { DataSource.toDataSource(it) }, players.map { it.dataSource })
        viewer.pause().stop().destroy()
    }

    @Test
    fun aSecondListOfSoundsWaitsForTheClipPlayingAndStopEndsThatClip() {
        val sounds = listOf("ding.mp3", "dong.mp3").map { File(standIn.content, it).apply { writeBytes(ByteArray(64)) }.absolutePath }
        sounds.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(500, 0)) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        val sound = SoundServiceMediaPlayer()
        // Two separate calls of one file each; the second list has to wait, so its player is only
        // set up while the first one plays.
        sound.playSoundFilesSequentially(sounds.take(1)) {}
        sound.playSoundFilesSequentially(sounds.drop(1)) {}
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // After 100 ms the first player has started and the second is only initialized, waiting
        // its turn.
        assertEquals(listOf(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.INITIALIZED), players.map { it.state })
        // stop releases both the playing player and the waiting one, each reaching END.
        sound.stop()
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.map { it.state })
    }

    @Test
    fun aChangedConfigurationRestartsPlayWithItsSettings() {
        knowTheClip()
        // the screen's configuration (keepScreenOn) was applied on the first load
        val viewer = play("lobby")
        val playing = viewer.get()
        // The screen's keepScreenOn shows as FLAG_KEEP_SCREEN_ON on the window.
        assertTrue(playing.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // both files are newer by whole seconds, as HTTP dates go, also when the first load was within this second
        val conf = File(standIn.content, "playerconf/lobby-conf.json")
        // The new conf turns keepScreenOn off and sets a player name; the screen's confModified is
        // raised to match the conf's modified value, so the player sees a newer conf.
        conf.writeText("""{"playerConf": {"key": "lobby-conf", "label": "Hall",
            "modified": 1800000000000, "settings": {"playerName": "Hall player 7", "keepScreenOn": false}}}""")
        conf.setLastModified(System.currentTimeMillis() + 5_000)
        val lobby = File(standIn.content, "screens/lobby.json")
        lobby.writeText(lobby.readText().replace("\"confModified\": 1700000000000", "\"confModified\": 1800000000000"))
        lobby.setLastModified(System.currentTimeMillis() + 5_000)
        // A restart builds a new activity in the controller, so the wait ends once get() returns
        // another instance.
        standIn.waitFor("the restart") { viewer.get() !== playing }
        assertEquals(0, viewer.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals("Hall player 7", AndroidAppContext.instance.playerInfo.playerName)
        viewer.pause().stop().destroy()
    }

    @Test
    fun aFastRestartPlaysTheCachedScreenFirst() {
        knowTheClip()
        // A first play caches the lobby screen before the server's copy changes.
        play("lobby").pause().stop().destroy()
        // the server's screen changes while the player is away
        val lobby = File(standIn.content, "screens/lobby.json")
        lobby.writeText(lobby.readText().replace("\"red\"", "\"red2\""))
        lobby.setLastModified(System.currentTimeMillis() + 5_000)
        // SharedPreferences report a key only when its value changes, so the key is removed first,
        // or a second "red" would go unrecorded; played is then cleared so counting starts afresh.
        playerStore().edit().remove("lastPlaylistItemKey").commit()
        played.clear()

        // setFastRestart marks the intent, and the first item played is then the cached "red", not
        // the server's "red2".
        val restart = Intent(app, ViewerActivity::class.java).also { ViewerActivity.setFastRestart(it) }
        val viewer = play("lobby", restart)
        assertEquals("red", played.first())
        viewer.pause().stop().destroy()
    }

    @Test
    fun slideAndScaleTransitionsMoveTheWholeViewAndZoomAboutItsCentre() {
        // a 400 x 100 view on an 800 x 600 screen: where its top left corner is as the view comes in
        fun cornerAtStart(type: String) = Transformation().let { t ->
            (PresenterTransitionAndroid().createDefinition(1000, 400f, 100f, type).inAnimation.nativeAnimation as Animation)
                .apply { initialize(400, 100, 800, 600) }.getTransformation(0, t)
            // The transformation at time 0 maps the view's top left corner, (0, 0), through its
            // matrix.
            floatArrayOf(0f, 0f).also { t.matrix.mapPoints(it) }.toList()
        }
        // Slide Right starts one view width to the left, at (-400, 0); Scale starts at zero size
        // about the centre, so the corner maps to half of 400 and half of 100, (200, 50).
        assertEquals(listOf(-400f, 0f), cornerAtStart("Slide Right"))
        assertEquals(listOf(200f, 50f), cornerAtStart("Scale"))
    }

    @Test
    fun eachAlignmentHasItsOwnMaskWithItsVerticalPartInVMask() {
        // Every alignment's mask must differ from all the others, and BOTTOM_RIGHT's mask split by
        // VMASK and HMASK must give the bottom and right parts.
        val masks = IView.Alignment.values().map { it.maskValue() }
        assertEquals(masks.size, masks.toSet().size)
        assertEquals(IView.BOTTOM_MASK, IView.Alignment.BOTTOM_RIGHT.maskValue() and IView.VMASK)
        assertEquals(IView.RIGHT_MASK, IView.Alignment.BOTTOM_RIGHT.maskValue() and IView.HMASK)
    }
}
