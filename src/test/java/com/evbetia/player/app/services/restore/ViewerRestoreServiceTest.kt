/*
 * Tests restoring the viewer after inactivity. With startOnInactivity on and an interval of "5",
 * leaving the viewer starts ViewerRestoreService, which launches ViewerActivity again once 5 s of
 * main-looper time pass without a user interaction. An interaction starts the wait over. One test
 * reports the interaction by local broadcast with overlays allowed, the other through
 * UserInteractionListenerService's accessibility events with overlays refused. The paused main
 * looper's clock is moved forward with idleFor instead of waiting in real time.
 */
package com.evbetia.player.app.services.restore

import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.conf.AndroidAppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewerRestoreServiceTest {

    @get:Rule
    val standIn = StandInServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun leftAloneTheViewerComesBackAfterTheIntervalAndATouchRestartsTheWait() {
        // Allows overlays, which leads to the local-broadcast path for reporting touches. The
        // second test takes the other path.
        ShadowSettings.setCanDrawOverlays(true)
        standIn.preferences().edit().putBoolean("startOnInactivity", true).putString("startOnInactivityInterval", "5").commit()
        AndroidAppContext.instance.sharedStore.setScreenKey("lobby")
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java).setup()

        viewer.pause().stop().destroy() // the user leaves the viewer
        // Drains the recorded queue of started services and keeps the last one. last() throws if
        // none was started.
        val start = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals("RESTORE_VIEW_MONITOR_START", start.action)
        // Robolectric only records startService, so the test builds the service itself and hands
        // it the recorded intent.
        Robolectric.buildService(ViewerRestoreService::class.java, start).create().startCommand(0, 1)
        // Clears earlier launches, so nextStartedActivity later can only be the relaunch.
        shadowOf(app).clearNextStartedActivities()

        // Worked example: 4000 ms pass, the touch restarts the wait, and 4000 ms more is 8 s in
        // all but only 4 s since the touch, so nothing starts yet. After another 1100 ms, 5.1 s
        // have passed since the touch, which is past the 5 s interval.
        idle(4000)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(ViewerRestoreService.USER_INTERACTION_ACTION))
        idle(4000)
        assertNull(shadowOf(app).nextStartedActivity)
        idle(1100)
        assertEquals(ViewerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Once the viewer is back, the last service started is the monitor's cancel.
        assertEquals("RESTORE_VIEW_MONITOR_CANCEL", generateSequence { shadowOf(app).nextStartedService }.last().action)
    }

    @Test
    fun withoutTheOverlayTheAccessibilityServiceReportsTheTouches() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without the overlay, the service started next must rely on the connected accessibility
        // listener for touches.
        standIn.preferences().edit().putBoolean("startOnInactivity", true).putString("startOnInactivityInterval", "5").commit()
        val listener = Robolectric.buildService(UserInteractionListenerService::class.java).create()
        listener.get().onServiceConnected() // the user turned the accessibility service on
        try {
            // Asks for the monitor start the way the app does. The following line picks the
            // recorded intent and runs the service with it.
            ViewerRestoreService.getRuntimeClient().restoreMonitorStart(app)
            Robolectric.buildService(ViewerRestoreService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

            idle(4000)
            // A click event counts as an interaction and restarts the 5 s wait, just as the
            // broadcast does in the first test.
            listener.get().onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED))
            idle(4000)
            assertNull(shadowOf(app).nextStartedActivity)
            idle(1100)
            assertEquals(ViewerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        } finally {
            // Destroyed in finally, so the listener service is torn down even when an assertion
            // fails.
            listener.destroy()
        }
    }

    /**
     * Runs the main looper's tasks due within that much clock time, moving the looper's clock
     * forward.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
