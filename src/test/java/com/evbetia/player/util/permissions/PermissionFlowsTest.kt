/*
 * Checks how the entry screen's auto-start box and the settings' restart-on-inactivity switch ask
 * for the permission to draw over other apps. The init block denies that permission and registers
 * a settings activity that answers ACTION_MANAGE_OVERLAY_PERMISSION for package URIs, so the
 * confirmation dialog's positive button can start it for a result. Each flow then flips
 * ShadowSettings and delivers a cancelled result to the activity. The checkbox, the switch and the
 * sharedStore flags must then follow the granted state, not the result code.
 */
package com.evbetia.player.util.permissions

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.SwitchPreference
import android.provider.Settings
import android.widget.CheckBox
import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.EntryActivity
import com.evbetia.player.app.SettingsActivity
import com.evbetia.player.app.conf.AndroidAppContext
import com.powerportalz.android.player.R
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PermissionFlowsTest {

    @get:Rule
    val standIn = StandInServerRule()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs for each test, because JUnit creates a new instance per test method, so every test
     * starts without the permission.
     */
    init {
        ShadowSettings.setCanDrawOverlays(false)
        // the device's settings app, with its screen for the overlay permission
        val settingsScreen = ComponentName("com.android.settings", "com.android.settings.OverlaySettings")
        shadowOf(app.packageManager).addActivityIfNotPresent(settingsScreen)
        // The filter matches the intent's action, the default category and the package scheme, so
        // the intent resolves to this activity.
        shadowOf(app.packageManager).addIntentFilterForActivity(settingsScreen, IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("package")
        })
    }

    @Test
    fun tickingAutoStartWithoutTheOverlayPermissionAsksForItAndTicksWhenGranted() {
        val entry = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        val autoStart = entry.findViewById<CheckBox>(R.id.cbAutoStart)

        // Tapping the box while the permission is denied leads to the confirmation dialog.
        autoStart.performClick()
        idle(100)
        val opened = confirmAndOpenSettings(entry, "Auto start needs the permission to display over other apps.")
        // The intent names this app through a package URI.
        assertEquals("package:" + app.packageName, opened.intent.dataString)

        ShadowSettings.setCanDrawOverlays(true) // the user allows it and comes back
        // The result is RESULT_CANCELED even though access is now granted, so ticking the box has
        // to rest on checking the permission again.
        shadowOf(entry).receiveResult(opened.intent, Activity.RESULT_CANCELED, null)
        idle(100)
        assertTrue(autoStart.isChecked)
        assertTrue(AndroidAppContext.instance.sharedStore.isAutoStart)
    }

    @Test
    fun restartOnInactivityInSettingsAsksForTheOverlayPermissionAndFollowsTheGrant() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val restart = settings.findPreference("startOnInactivity") as SwitchPreference

        click(settings, "startOnInactivity")
        val opened = confirmAndOpenSettings(settings, "Restart on Inactivity needs the permission to display over other apps.")

        // Coming back without the grant leaves the switch off, stores false and shows a toast.
        shadowOf(settings).receiveResult(opened.intent, Activity.RESULT_CANCELED, null) // back without allowing it
        idle(600)
        assertFalse(restart.isChecked)
        assertFalse(AndroidAppContext.instance.sharedStore.isStartOnInactivity)
        assertEquals("Restart on Inactivity: permissions were not granted", ShadowToast.getTextOfLatestToast())

        click(settings, "startOnInactivity")
        // Only the start of the message is checked this time.
        val again = confirmAndOpenSettings(settings, "Restart on Inactivity needs")
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(settings).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        idle(100)
        assertTrue(restart.isChecked)
        assertTrue(AndroidAppContext.instance.sharedStore.isStartOnInactivity)
    }

    @Test
    fun aFeatureLeftOnWithoutItsPermissionIsShownOffWithAWarning() {
        // The stored flag is on while the permission is still denied.
        standIn.preferences().edit().putBoolean("startOnInactivity", true).commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Lets the screen's startup check run and post its toast.
        idle(600)

        assertFalse((settings.findPreference("startOnInactivity") as SwitchPreference).isChecked)
        assertTrue(AndroidAppContext.instance.sharedStore.isStartOnInactivity) // switched off on screen only
        assertEquals("'Restart on Inactivity' was ON but lacks the required permissions, please re-toggle", ShadowToast.getTextOfLatestToast())
    }

    /** Accepts the confirmation, which must carry the message, and returns the settings screen it opens. */
    private fun confirmAndOpenSettings(activity: Activity, message: String): ShadowActivity.IntentForResult {
        // Takes the newest alert dialog, so this must run right after the action that opened it.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Permission required", shadowOf(dialog).title)
        // startsWith allows more text after the expected message.
        assertTrue(shadowOf(dialog).message.toString(), shadowOf(dialog).message.startsWith(message))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        // Takes the next activity started for a result, which must be the overlay-permission
        // screen.
        val opened = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.action)
        return opened
    }

    /** A tap on the preference's row of the settings list. */
    private fun click(settings: PreferenceActivity, key: String) {
        // rootAdapter lists the preferences as rows, so the found index is the row position to
        // click.
        val adapter = settings.preferenceScreen.rootAdapter
        // first throws if no preference carries the key.
        val position = (0 until adapter.count).first { (adapter.getItem(it) as? Preference)?.key == key }
        settings.listView.performItemClick(null, position, adapter.getItemId(position))
        idle(100)
    }

    /**
     * Moves the fake clock forward by millis, running everything due within that time.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
