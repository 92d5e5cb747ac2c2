/*
 * Works the settings screen as a user would: each test opens SettingsActivity, taps preference
 * rows through click, types into text preferences through edit, and then reads the results back
 * from the shared store, the raw property store or the preference views. Every tap is followed by
 * an idle of the paused main looper, so handlers posted by the preferences get to run. Work that
 * runs on background threads is awaited with waitFor, which polls with short looper idles until a
 * condition holds or ten seconds pass. Koin is stopped after each test so the next application
 * start begins with a fresh graph.
 */
package com.evbetia.player.app

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.preference.EditTextPreference
import android.preference.Preference
import android.preference.PreferenceScreen
import android.preference.TwoStatePreference
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.presentation.ui.SettingsExtraValueActivity
import com.evbetia.player.app.settings.api.CustomApiSettingsActivity
import com.evbetia.player.app.store.AndroidPropertyStore
import com.powerportalz.android.player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile

/** The settings screen, used through its list of preferences and their dialogs. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * The raw property store reads the same preferences file that the settings write, so values
     * can be checked by key without going through the shared store's typed getters.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val store = AndroidPropertyStore(app, AndroidAppContext.getSharedPreferencesName(app))
    private lateinit var settings: SettingsActivity

    @After
    fun stop() {
        stopKoin()
    }

    /**
     * Robolectric's paused main looper runs posted work only when told to; idleFor moves its clock
     * forward by ms, 100 by default, and runs whatever falls due, delayed posts included.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun open(intent: Intent? = null) =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also { settings = it; idle() }

    /** Taps the row of the preference, in the screen's list or in a sub-screen's. */
    private fun click(key: String, list: ListView = settings.listView) {
        // The row is matched by preference key rather than by index, so the order of rows may
        // change; first() throws if no row has the key, which fails the test.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == key }
        // performItemClick goes through the list's item-click listener, the same path a tap takes,
        // so the preference's own click handling runs.
        list.performItemClick(null, position, list.adapter.getItemId(position))
        idle()
    }

    /** Opens the text preference's dialog, types the text and presses OK. */
    private fun edit(key: String, text: String, list: ListView = settings.listView) {
        // The click opens the EditTextPreference's dialog; the text is set on the preference's
        // edit field and the positive button commits it, which lets the preference's change
        // handling accept or refuse the value.
        click(key, list)
        (settings.findPreference(key) as EditTextPreference).editText.setText(text)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Ten seconds of wall time; each round idles the looper for 20 ms and sleeps 20 ms, so
        // background threads can make progress and post their results.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle(20)
            Thread.sleep(20)
        }
    }

    @Test
    fun opensFromTheStartScreenAndKeepsItsValues() {
        // Settings is reached through the entry screen's button, and the intent that button
        // started is replayed to build SettingsActivity, so the test covers that path.
        val entry = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        entry.findViewById<View>(R.id.btSettings).performClick()
        open(shadowOf(entry).nextStartedActivity)
        // auto-update is not supported on this build, so its entries are not offered
        assertNull(settings.findPreference("upgradeVersion"))
        assertNull(settings.findPreference("upgradeVersionCheckAction"))

        val cache = AndroidAppContext.instance.cacheManager
        // A cached entry is stored first so the clearing can be seen: after the tap it reads back
        // null, and a toast confirms it.
        cache.store("screen.lobby", "{}")
        click("clearCache")
        assertNull(cache.getCachedString("screen.lobby"))
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast())

        click("openPrivacyPage")
        // The privacy entry opens the link kept in resources, and the other two open their own
        // activities; each nextStartedActivity call takes one start off the queue.
        assertEquals(Uri.parse(app.getString(R.string.privacyLink)), shadowOf(settings).nextStartedActivity.data)
        click("apiIntegrationSettings")
        assertEquals(CustomApiSettingsActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        click("extraInfo")
        assertEquals(SettingsExtraValueActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        // A run of edits and switch taps; the asserts after it read each stored key, and an input
        // that was refused leaves its key unset, so the default of -1 comes back.
        edit("thermometerPrefix", "temp")
        edit("thermometerFeverThresholdText", "37.5")
        edit("thermometerEventsPauseText", "soon")
        click("thermometerSwitch")
        edit("serialEventsVendorId", "6790")
        edit("serialEventsProductId", "0x7523")
        click("webviewTrustSsl")
        edit("pref_webview_custom_user_agent_key", "Signage/1")
        click("useLocalProperties")
        click("resetNextItemCountdown")
        val sharedStore = AndroidAppContext.instance.sharedStore
        assertEquals("temp", sharedStore.prefThermometerEventsPrefix)
        // The fever threshold is stored as a float, so "37.5" reads back as 37.5f.
        assertEquals(37.5f, store.getFloat("feverThermometerThreshold", 0f))
        assertEquals(-1, store.getInt("thermometerEventsPause", -1)) // not a number: rejected
        assertTrue(sharedStore.prefThermometerEventsEnabled)
        assertEquals(6790, sharedStore.prefSerialEventsVendorId)
        assertEquals(-1, store.getInt("prefSerialEventsProductId", -1)) // decimal only
        assertTrue(sharedStore.prefWebViewTrustAllSSL)
        assertEquals("Signage/1", store.getString("webviewCustomUserAgent"))
        assertEquals("Custom User Agent", settings.findPreference("pref_webview_custom_user_agent_key").summary)
        assertTrue(sharedStore.prefUseLocalProperties && sharedStore.prefResetNextItemCountdown)

        // the local configuration folder is chosen in the folder dialog, and kept relative to the storage root
        File(Environment.getExternalStorageDirectory(), "evbetia/conf").mkdirs()
        // localConfig opens a folder dialog that lists ".." and the sub-folders of the current
        // folder; picking row 1 enters conf, and OK saves it.
        click("localConfig")
        val folders = ShadowDialog.getLatestDialog() as AlertDialog
        val list = folders.findViewById<FrameLayout>(android.R.id.custom).getChildAt(0) as ListView
        assertEquals(listOf("..", "conf"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        list.performItemClick(null, 1, 1)
        folders.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The stored path is "/evbetia/conf/", while the row's summary shows the shorter "/conf/".
        assertEquals("/evbetia/conf/", sharedStore.localConfigPath)
        assertEquals("/conf/", settings.findPreference("localConfig").summary)
    }

    @Test
    fun theWebServerPortIsCheckedAndAFailedKeystorePickKeepsTheKeystore() {
        // Turning on the web-server switch writes webServerDefaultEnabled as true.
        open()
        click("webServerSwitch")
        assertTrue(store.getBoolean("webServerDefaultEnabled", false))
        val sharedStore = AndroidAppContext.instance.sharedStore
        val port = sharedStore.prefWebServerPort
        // 70000 is above the top TCP port, 65535, and is refused, so the port stays as it was;
        // 8099 is then accepted and kept.
        edit("webServerPort", "70000")
        assertEquals(port, sharedStore.prefWebServerPort)
        edit("webServerPort", "8099")
        assertEquals(8099, sharedStore.prefWebServerPort)

        // the chosen keystore is copied in; a failed pick keeps it
        val keystore = File(app.filesDir, "web_server_keystore.bks")
        // pick taps the keystore row, checks that it asked for a document through
        // ACTION_OPEN_DOCUMENT, and hands back the file's URI as if the user had chosen it.
        fun pick(file: File) {
            click("webServerTlsLoadKeystore")
            val chooser = shadowOf(settings).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.action)
            shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // A readable file is copied into web_server_keystore.bks, and the row's title gains "(
        // Selected )".
        pick(File(app.cacheDir, "picked.bks").apply { writeText("keys") })
        assertEquals("keys", keystore.readText())
        assertEquals("Choose Keystore ( Selected )", settings.findPreference("webServerTlsLoadKeystore").title)
        // A URI to a file that does not exist makes the copy fail; the keystore keeps its earlier
        // contents and the title reports the error.
        pick(File(app.cacheDir, "missing.bks"))
        assertEquals("keys", keystore.readText())
        assertEquals("Choose Keystore ( Select error )", settings.findPreference("webServerTlsLoadKeystore").title)

        // Tapping the local-properties entry and then the switch turns both off, which shows
        // because each is read with a default of true.
        click("webServerUseLocalProperties")
        click("webServerSwitch")
        assertFalse(store.getBoolean("webServerDefaultEnabled", true))
        assertFalse(store.getBoolean("webServerUseLocalPropertiesDefaultEnabled", true))
    }

    @Test
    fun theManagementConsoleNeedsUserPasswordAndAPortInRange() {
        // a debuggable build shows the management console
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // The debuggable flag was set on the running application's info before opening, so the
        // screen built here sees it.
        open()
        // manageConsoleScreen is a nested PreferenceScreen; tapping it shows its rows in a dialog,
        // and the clicks below use that dialog's list.
        click("manageConsoleScreen")
        val screen = settings.findPreference("manageConsoleScreen") as PreferenceScreen
        val list = screen.dialog.findViewById<ListView>(android.R.id.list)
        val enable = settings.findPreference("manageConsoleEnable") as TwoStatePreference

        // Enabling is refused with a toast while the user is empty, and again while the password
        // is empty; the switch stays off each time.
        click("manageConsoleEnable", list)
        assertEquals("Please enter user", ShadowToast.getTextOfLatestToast())
        assertFalse(enable.isChecked)
        edit("manageConsoleUser", "admin", list)
        click("manageConsoleEnable", list)
        assertEquals("Please enter password", ShadowToast.getTextOfLatestToast())
        assertFalse(enable.isChecked)

        edit("manageConsolePassword", "pw", list)
        // After 80 is typed the saved port reads "8088", so 80 is not stored; with user and
        // password set, enabling succeeds and the screen's title shows it is on.
        edit("manageConsolePort", "80", list)
        click("manageConsoleEnable", list)
        assertTrue(enable.isChecked)
        assertEquals("Management console (on)", screen.title.toString())
        // These are the preference manager's own SharedPreferences, where the port is kept as a
        // string.
        val saved = settings.preferenceManager.sharedPreferences
        assertEquals("8088", saved.getString("manageConsolePort", null))
        assertEquals("admin", saved.getString("manageConsoleUser", null))
        assertTrue(saved.getBoolean("manageConsoleEnable", false))
    }

    @Test
    fun theCacheMovesAndTheDebugInfoGoesToTheBugReport() {
        val cache = AndroidAppContext.instance.cacheManager
        cache.store("screen.lobby", "{}")
        open()
        // The location dialog lists storage choices and item 1 picks a new one; the move runs in
        // the background, and cacheLocation is set when it ends.
        click("cacheLocation")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        waitFor("the move") { !store.getString("cacheLocation").isNullOrEmpty() }
        // An extra idle runs anything the move posted back to the main looper before the files are
        // checked.
        idle()
        // The entry now lives under content/ at the new location and no longer in the app's files
        // folder, yet the cache manager still reads it by its key.
        assertTrue(File(store.getString("cacheLocation"), "content/screen.lobby").isFile)
        assertFalse(File(app.filesDir, "content/screen.lobby").exists())
        assertEquals("{}", cache.getCachedString("screen.lobby"))

        click("createDebugInfoZip")
        var report: Intent? = null
        // The zip is built off the main thread; the loop keeps the started intent once one
        // appears, because nextStartedActivity removes it from the queue.
        waitFor("the debug zip") { shadowOf(settings).nextStartedActivity?.also { report = it } != null }
        val zip = report!!.getSerializableExtra("com.evbetia.player.ZIP") as File
        assertTrue(ZipFile(zip).use { it.getEntry("screenshot.png") != null })
        // The report intent is replayed into BugReportActivity, which starts a chooser wrapping an
        // ACTION_SEND that shares the zip through the app's FileProvider authority, and then
        // finishes.
        val bugReport = Robolectric.buildActivity(BugReportActivity::class.java, report).setup().get()
        val send = shadowOf(bugReport).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(app.packageName + ".fileprovider", stream.authority)
        assertEquals(zip.name, stream.lastPathSegment)
        assertTrue(bugReport.isFinishing)
    }

    @Test
    fun restartOnInactivityAndClearingTheDeviceOwnerRunTheirChecks() {
        // An activity is registered for the overlay-permission intent, so the settings screen
        // finds a handler when it asks for the permission.
        val overlaySettings = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(overlaySettings, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "OverlaySettings" }
        })
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // the owner is the device-admin receiver that the manifest declares
        val admin = ComponentName(app, DeviceAdminReceiver::class.java)
        // The receiver's meta-data has to carry a device-admin resource; setDeviceOwner on the
        // shadow then makes this app the device owner.
        assertNotEquals(0, app.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA).metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))
        shadowOf(dpm).setDeviceOwner(admin)
        open()

        // switching on asks for the overlay permission and is on once it is granted
        click("startOnInactivity")
        val startOnInactivity = settings.findPreference("startOnInactivity") as TwoStatePreference
        // The tap alone leaves the switch off; OK on the dialog that follows starts the system
        // screen and waits for its result.
        assertFalse(startOnInactivity.isChecked)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val permission = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.action)
        // Overlay drawing is allowed in the shadow before the result comes back, so the check run
        // on the result finds the permission granted.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(settings).receiveResult(permission, Activity.RESULT_OK, null)
        // A longer idle of 500 ms gives the handling of the result time to run on the looper.
        idle(500)
        assertTrue(startOnInactivity.isChecked)
        assertTrue(AndroidAppContext.instance.sharedStore.isStartOnInactivity)

        // the device owner entry is offered to the owner; the check after clearing reports what is left
        val clear = settings.findPreference("pref_delete_device_owner_key")
        assertTrue(clear.isEnabled)
        click("pref_delete_device_owner_key")
        // The entry is disabled as soon as it is tapped.
        assertFalse(clear.isEnabled)
        // Idling 3100 ms lets the check that follows the clearing run; the entry is enabled again
        // only if the app is still the owner, and the toast's text follows the same result.
        idle(3100)
        val owner = dpm.isDeviceOwnerApp(app.packageName)
        assertEquals(owner, clear.isEnabled)
        assertEquals(if (owner) "Device owner cleared but admin status is still set" else "Device owner cleared", ShadowToast.getTextOfLatestToast())
    }
}
