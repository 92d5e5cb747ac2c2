package com.evbetia.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import com.evbetia.player.app.conf.AndroidAppContext
import com.powerportalz.android.player.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import standin.ContentServer
import java.io.File
import java.time.Duration

/**
 * Runs the app in its host, Robolectric, as Android starts it from the launcher: the Application,
 * then the launcher activity; optionally types a screen key and presses OK, follows each started
 * activity and keeps the main looper running, writing a PNG of each screen shown to target/screens/.
 * Not a test (surefire skips the name); run it with
 *   mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Dapp.key=lobby -Dapp.seconds=20
 * app.key: the screen key to type (none: the start screen stays); app.seconds: how long to run
 * (default 20); app.server: the content server URL (default: the stand-in on stubs/content).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {

    private val screens = File("target/screens")
    private var server: ContentServer? = null
    private var shots = 0

    @After
    fun stop() {
        server?.stop()
        stopKoin()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val serverUrl = System.getProperty("app.server") ?: ContentServer.start(0, File("stubs/content")).also { server = it }.baseUrl
        app.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
            .putString("serverConfiguration", serverUrl)
            // the realtime events service is looked for on this machine, never at Ably's own hosts
            .putString("ably.realtimeHost", System.getProperty("app.ablyHost", "localhost"))
            .putString("ably.tls", "false").commit()
        // Robolectric decodes no video: each one plays as a 5-second clip
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        screens.mkdirs()
        screens.listFiles()?.forEach { it.delete() }

        var shown = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        System.getProperty("app.key")?.let { key ->
            val entry = shown.get()
            entry.findViewById<Button>(R.id.btEditKey).performClick()
            entry.findViewById<EditText>(R.id.etScreenKey).setText(key)
            entry.findViewById<Button>(R.id.btEditReturn).performClick()
            entry.findViewById<Button>(R.id.btOk).performClick()
        }

        val seconds = (System.getProperty("app.seconds") ?: "20").toInt()
        for (step in 1..seconds * 10) {
            shadowOf(app).nextStartedActivity?.let { intent ->
                shown.pause()
                val next = start(intent)
                shown.stop()
                shown = next
            }
            frame(shown)
            if (step % 50 == 0) {
                snapshot(shown.get(), "${step / 10}s")
            }
        }
    }

    /** Starts the activity an intent names, as Android would, and draws it once it is shown. */
    private fun start(intent: Intent): ActivityController<out Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        repeat(5) { frame(controller) }
        snapshot(controller.get(), "shown")
        return controller
    }

    /** 100 ms of the main looper, in real time and on the clock, and a frame drawn (of the activity recreated, if it was). */
    private fun frame(shown: ActivityController<out Activity>) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        draw(shown.get())
    }

    /** Draws the activity's window, as the display does each frame (this also runs view animations). */
    private fun draw(activity: Activity): Bitmap {
        val view = activity.window.decorView
        // the frame time ViewRootImpl sets when it draws; Robolectric's window has no surface to draw on
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(view, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    private fun snapshot(activity: Activity, moment: String) {
        val file = File(screens, "%02d-%s-%s.png".format(++shots, activity.javaClass.simpleName, moment))
        file.outputStream().use { draw(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }
}
