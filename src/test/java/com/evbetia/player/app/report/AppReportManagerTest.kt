package com.evbetia.player.app.report

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.conf.EnvProfileConf
import com.evbetia.player.util.time.TimeProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.S3Server
import java.io.File
import java.time.Duration
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

/**
 * The report pipelines as the app runs them: a screen is played (Robolectric's clock advanced), the
 * app exits, saving what it queued, and on its next start uploads the saved files, play counts to
 * the content-server stand-in and impressions to the S3 stand-in. The upload comes 20 s after the
 * start, the first run of the upload workers.
 */
@RunWith(RobolectricTestRunner::class)
class AppReportManagerTest {

    @get:Rule
    val standIn = StandInServerRule()

    private val app get() = AndroidAppContext.instance
    /**
     * Report files live in play and impression subfolders of this directory.
     */
    private val reports get() = File(app.storageDirectory, "reports")

    /** Starts of each item, as the viewer records them. */
    private val started = mutableMapOf<String, Int>()
    /**
     * Each write of lastPlaylistItemKey counts one start of that item, so started maps creative
     * key to number of starts.
     */
    private val recorder = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "lastPlaylistItemKey") prefs.getString(key, null)!!.let { started[it] = (started[it] ?: 0) + 1 }
    }

    /**
     * Starts the screen services (the report manager among them) as the entry screen does, then plays
     * a screen whose red item counts plays and impressions, blue plays only and green neither (or the
     * screen given); playing runs once its first item plays.
     */
    private fun playCountedScreen(seconds: Long, screen: String = """
            {"screenKey": "counted", "company": "acme", "playlists": [{"playlistKey": "main", "playlistItems": [
              {"type": "PHOTO", "creativeKey": "red", "orderKey": "1", "duration": 5, "mediaUrl": "/media/red.png", "collectStatistics": true,
               "creativeProperties": "impressionReportConf={\"enabled\":true;\"impressionKey\":\"imp-red\"}"},
              {"type": "PHOTO", "creativeKey": "blue", "orderKey": "2", "duration": 5, "mediaUrl": "/media/blue.png", "collectStatistics": true},
              {"type": "PHOTO", "creativeKey": "green", "orderKey": "3", "duration": 5, "mediaUrl": "/media/green.png"}]}]}
        """, playing: (View) -> Unit = {}) {
        File(standIn.content, "screens/counted.json").writeText(screen)
        app.initScreenServices()
        val context = RuntimeEnvironment.getApplication()
        // Listens on the app's _player preferences, where the viewer writes lastPlaylistItemKey.
        context.getSharedPreferences(context.packageName + "_player", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(recorder)
        app.sharedStore.setScreenKey("counted")
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java).setup()
        standIn.waitFor("the first item") { started.isNotEmpty() }
        // playing runs before the clock advances and gets the viewer's decor view to send touches
        // to.
        playing(viewer.get().window.decorView)
        // The items rotate while the clock moves by the given seconds, and then the viewer is torn
        // down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        viewer.pause().stop().destroy()
    }

    /** The app exits, as its uncaught-error handler ends it. */
    private fun exit() = KoinJavaComponent.get<AppReportManager>(AppReportManager::class.java).shutdown()

    /** The app starts again, until arrived holds. */
    private fun restart(arrived: () -> Boolean) {
        // This second manager stands for the next start: it finds the saved files and uploads
        // them.
        val next = AppReportManager(app)
        next.init(app)
        // Polls every 200 ms for at most 90 s of real time, then shuts the manager down whether or
        // not arrived held, so a missed upload shows up in the checks that follow.
        val end = System.currentTimeMillis() + 90_000
        while (!arrived() && System.currentTimeMillis() < end) {
            Thread.sleep(200)
        }
        next.shutdown()
    }

    /**
     * Names are sorted so the order is stable, and the !! expects the folder to exist.
     */
    private fun files(dir: String, extension: String) =
        File(reports, dir).listFiles { f -> f.name.endsWith(extension) }!!.sortedBy { it.name }

    @Test
    fun playsAreCountedSavedOnExitAndUploadedOnTheNextStart() {
        TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime(System.currentTimeMillis())
        val monitor = { standIn.server.getReport("monitor/" + app.playerInfo.playerId) }
        playCountedScreen(21) {
            // the first monitor update, 20 s after the start, finds the screen playing
            standIn.waitFor("the monitor update", 40) { monitor() != null }
            // At that moment both play state and viewer state read started.
            assertTrue(monitor()!!.contains("\"playState\":\"started\",\"viewerState\":\"started\""))
        }
        // In 21 s of 5 s items every item starts, and red, first in the rotation, starts at least
        // twice; started is printed on failure.
        assertTrue(started.toString(), started.keys == setOf("red", "blue", "green") && started["red"]!! >= 2)

        exit()
        // Exit leaves exactly one play file, named with the player id followed by two dashes.
        val saved = files("play", ".mpr").single()
        val playerId = app.playerInfo.playerId
        assertTrue(saved.name, saved.name.startsWith("$playerId--"))
        // type;version;time;screen;main playlist;playlist;creative;media;widget;w;h;flags;duration;count;clicks
        val rows = saved.readLines().map { it.split(";") }.associateBy { it[6] }
        // green has no collectStatistics, so it gets no row.
        assertEquals(setOf("red", "blue"), rows.keys)
        // Columns 0 and 1 and 3 to 5, skipping the time in column 2: type m, version 1, screen,
        // main playlist and playlist.
        assertEquals(listOf("m", "1", "counted", "main", "main"), rows["red"]!!.let { it.take(2) + it.subList(3, 6) })
        // Column 13, the count, matches the starts the listener recorded for each item.
        assertEquals(listOf(started["red"], started["blue"]), listOf(rows["red"]!![13].toInt(), rows["blue"]!![13].toInt()))
        // Column 12, the duration, holds at least 5000 ms per full play, and the last play may be
        // cut short, so one start is left out. With 5 starts that means at least 20000.
        assertTrue(rows["red"]!![12].toLong() >= 5_000L * (started["red"]!! - 1))

        // a file left from a month ago is too old to send
        val old = File(reports, "play/$playerId--1.mpr")
        old.writeText("m;1;1;counted;main;main;red;;;0;0;;5000;1;0;\n")
        // Set 31 days back, past the 30 days the app keeps report files.
        old.setLastModified(System.currentTimeMillis() - 31 * 24 * 3600 * 1000L)
        val content = saved.readText()
        val server = standIn.server
        restart { server.getReport("media/" + saved.name) != null && monitor()!!.contains("\"viewerState\":\"down\"") }

        assertEquals(content, server.getReport("media/" + saved.name))
        // The uploaded file is deleted locally, and the too-old file is gone without having been
        // sent.
        assertEquals(emptyList<File>(), files("play", ".mpr"))
        assertNull(server.getReport("media/" + old.name))
        // The monitor update from the restarted manager reports play stopped and viewer down.
        assertTrue(monitor(), monitor()!!.contains("\"playState\":\"stopped\",\"viewerState\":\"down\""))
    }

    @Test
    fun impressionsAreSavedPerWindowAndUploadedToS3() {
        val s3 = S3Server.start(0, File(standIn.content, "s3"))
        val socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(s3.trustingSocketFactory())
        try {
            standIn.preferences().edit()
                .putString("reportS3AccessKey", "AKIDSTANDIN")
                .putString("reportS3SecretKey", "secret")
                .putString("reportS3Bucket", "bucket")
                .putString("reportS3Endpoint", s3.endpoint)
                .commit()
            // a 15-minute window ends 8 s into the play: red ends once before and once after
            TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime((System.currentTimeMillis() / 900_000 + 1) * 900_000 - 8_000)
            // With the server time set above, a real time of 1,000,000 ms gives 2 × 900,000 −
            // 8,000 = 1,792,000, which is 8 s before the window starting at 1,800,000.
            playCountedScreen(21)

            exit()
            val saved = files("impression", ".imr")
            // One file per 15-minute window, each holding a single red row.
            assertEquals(2, saved.size)
            val playerId = app.playerInfo.playerId
            val windows = saved.map { file ->
                val window = file.name.split("~")
                // Name fields are joined by ~: kind, window minutes, window start in seconds,
                // company, then the player id and two dashes.
                assertEquals(listOf("interval", "15", "acme", "$playerId--"), listOf(window[0], window[1], window[3], window[4].take(playerId.length + 2)))
                // type;version;player;screen;playlist;creative;media;widget;impression key;tz;end;duration;count;clicks;metadata
                val row = file.readLines().single().split(";")
                assertEquals(listOf("i", "4", playerId, "counted", "main", "red", "red", "", "imp-red"), row.take(9))
                // Column 10, the end time in ms, is floored to its window and given in seconds:
                // 1,800,500 ms falls in window 2, so 1800.
                assertEquals(window[2].toLong(), row[10].toLong() / 900_000 * 900)
                window[2].toLong()
            }
            // The two windows are adjacent, 900 s apart.
            assertEquals(900L, windows[1] - windows[0])

            val contents = saved.map { it.readText() }
            // Each object key is the file name with ~ turned into /, placed under impressions,
            // with .gz added.
            val objects = saved.map { File(standIn.content, "s3/bucket/impressions/" + it.name.replace("~", "/") + ".gz") }
            restart { objects.all { it.exists() } }

            // Each uploaded object is the gzip of the exact file text.
            assertEquals(contents, objects.map { GZIPInputStream(it.inputStream()).reader().readText() })
            // The local impression files are gone after the upload.
            assertEquals(emptyList<File>(), files("impression", ".imr"))
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            s3.stop()
        }
    }

    @Test
    fun widgetPlaysAreCountedWithTheTouchesOfTheirArea() {
        TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime(System.currentTimeMillis())
        // board is a content item whose only widget is a 320 by 180 video with a touch action that
        // reports clicks; red follows with no statistics.
        playCountedScreen(3, """
            {"screenKey": "counted", "playlists": [{"playlistKey": "main", "playlistItems": [
              {"type": "CONTENT", "creativeKey": "board", "duration": 30, "collectStatistics": true, "widgets": [
                {"type": "video", "widgetId": "clip", "width": 320, "height": 180, "mediaUrl": "/media/clip.mp4",
                 "touch": {"action": "slideshowNext", "reportClicks": true}}]},
              {"type": "PHOTO", "creativeKey": "red", "duration": 5, "mediaUrl": "/media/red.png"}]}]}
        """) { view ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // After 2 s of board, a down and an up at (10,10), inside the widget, fire
            // slideshowNext.
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 10f, 10f, 0)) }
        }
        // The tap moved playback on to red within the 3 s that followed.
        assertEquals(listOf("board", "red"), started.keys.toList())

        exit()
        // creative;media;widget;w;h;flags, then count and clicks
        val row = files("play", ".mpr").single().readLines().single().split(";")
        // One row for the widget: its creative, media id clip, type Video, size, empty flags, one
        // play and one click.
        assertEquals(listOf("board", "clip", "Video", "320", "180", "", "1", "1"), row.subList(6, 12) + row.subList(13, 15))
        // Board played for at least the 2 s before the tap.
        assertTrue(row[12], row[12].toLong() >= 2_000L)
    }

    @Test
    fun eventsAreMergedUntilReportingIsTurnedOff() {
        TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime(System.currentTimeMillis())
        app.initScreenServices()
        val reportManager = KoinJavaComponent.get<IReportManager>(IReportManager::class.java)
        // Rows merge by category and action, so tap sums 2 and 3 to 5 over 2 events, while swipe
        // keeps 1 over 1.
        reportManager.reportEvent("touch", "tap", 2)
        reportManager.reportEvent("touch", "swipe", 1)
        reportManager.reportEvent("touch", "tap", 3)
        // the settings screen clears the server
        app.envConf.profileConf = EnvProfileConf("")
        // The empty profile just set turns reporting off, so this tap of 4 is not added.
        reportManager.reportEvent("touch", "tap", 4)

        // The rows are read with column 2, the time, left out.
        exit()
        // type;version;time;category;action;value sum;count
        assertEquals(listOf(listOf("e", "1", "touch", "tap", "5", "2"), listOf("e", "1", "touch", "swipe", "1", "1")),
            files("play", ".mpr").single().readLines().map { it.split(";").let { row -> row.take(2) + row.subList(3, 7) } })
    }
}
