/*
 * Drives the entry screen through its buttons and launch intents, with StandInServerRule serving
 * content and sign-in from this machine. Each test launches EntryActivity, acts on its views or
 * sends it new intents, and then reads which activities it started through started(). That helper
 * drains Robolectric's queue of started activities, so each check sees only the starts since the
 * one before. Screen key and auto-start flag are read back from the shared store.
 */
package com.evbetia.player.app

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.conf.AndroidAppContext
import com.powerportalz.android.player.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EntryActivityTest {

    @get:Rule
    val standIn = StandInServerRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = AndroidAppContext.instance.sharedStore

    /**
     * Without an intent the activity is launched as the launcher would launch it, with the
     * package's launch intent; the !! fails the test if the manifest declares none.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(EntryActivity::class.java, intent).setup()

    /** The activities started since the last call. */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }.toList()

    @Test
    fun typingAKeyAndPressingOkOpensTheViewer() {
        val entry = launch().get()
        // With no key entered, OK is refused with a toast and no activity starts.
        entry.findViewById<Button>(R.id.btOk).performClick()
        assertEquals("Please enter screen key", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), started())

        // The key is typed in edit mode; returning from it writes the key into the label, and OK
        // then stores that key and starts the viewer.
        entry.findViewById<Button>(R.id.btEditKey).performClick()
        entry.findViewById<EditText>(R.id.etScreenKey).setText("lobby")
        entry.findViewById<Button>(R.id.btEditReturn).performClick()
        assertEquals("Key: lobby", entry.findViewById<EditText>(R.id.etScreenKeyLabel).text.toString())
        entry.findViewById<Button>(R.id.btOk).performClick()
        assertEquals(listOf(ViewerActivity::class.java.name), started())
        assertEquals("lobby", store.screenKey)
    }

    @Test
    fun signingInListsTheUsersScreensToPick() {
        val entry = launch().get()
        val status = entry.findViewById<TextView>(R.id.tvLoginStatus)
        entry.findViewById<EditText>(R.id.etLoginUser).setText("demo")
        entry.findViewById<EditText>(R.id.etLoginPassword).setText("wrong")
        entry.findViewById<Button>(R.id.btLogin).performClick()
        standIn.waitFor("the refusal") { status.text.toString() == "Wrong user or password" }
        assertEquals(View.GONE, entry.findViewById<View>(R.id.btChooseScreen).visibility)

        entry.findViewById<EditText>(R.id.etLoginPassword).setText("demo")
        entry.findViewById<Button>(R.id.btLogin).performClick()
        standIn.waitFor("the sign-in") { status.text.toString() == "Signed in as demo" }
        entry.findViewById<Button>(R.id.btChooseScreen).performClick()
        // The chooser is a popup window whose list is added only once the user's screens arrive,
        // so the wait polls for a ListView as its first child.
        val list = shadowOf(app).latestPopupWindow.contentView as LinearLayout
        standIn.waitFor("the screen list") { list.getChildAt(0) is ListView }
        val screens = list.getChildAt(0) as ListView
        assertEquals("Lobby", screens.adapter.getItem(0).toString())
        // Picking the row stores the screen's key, "lobby", while the key field's label shows the
        // name the list displays, "Lobby".
        screens.performItemClick(null, 0, 0)
        assertEquals("lobby", store.screenKey)
        assertEquals("Lobby", entry.findViewById<EditText>(R.id.etScreenKeyLabel).text.toString())
    }

    @Test
    fun launcherExtrasAndActionsStartPlayOnce() {
        // The preferences extra is a list of key=value pairs split by semicolons; "hall" from the
        // screen-key extra is what ends up in the store, and startAtBoot=true turns auto-start on.
        val controller = launch(Intent(Intent.ACTION_MAIN)
            .putExtra("player.preferences", "screeenkey=pref;startAtBoot=true")
            .putExtra("PLAYER_SCREEN_KEY_EXTRA", "hall"))
        // auto-start, now set, does not start a second viewer beside the launcher's key
        assertEquals(listOf(ViewerActivity::class.java.name), started())
        assertEquals("hall", store.screenKey)
        assertEquals(true, store.isAutoStart)

        // New intents to the running activity: a screen-key extra stores the new key and starts
        // one viewer, a bare MAIN intent starts nothing, and the "startPlay" action starts one
        // viewer.
        controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("PLAYER_SCREEN_KEY_EXTRA", "yard"))
        assertEquals(1, started().size)
        assertEquals("yard", store.screenKey)
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(0, started().size)
        controller.newIntent(Intent("startPlay"))
        assertEquals(1, started().size)
        // The first instance is taken down before a fresh launch with the no-autostart action,
        // which starts nothing even though auto-start is still on from the launcher extras.
        controller.pause().stop().destroy()

        launch(Intent(EntryActivity.ACTION_SHOW_NO_AUTOSTART))
        assertEquals(0, started().size)
    }

    @Test
    fun aLocalConfigFileSetsTheKeyThatAutoStartPlays() {
        // The config file sits under the evbetia folder of external storage; with auto-start on,
        // the launch reads it, plays its screenKey, and labels the parameter field with
        // parametersName plus a colon, filled with parametersKey.
        File(Environment.getExternalStorageDirectory(), "evbetia").apply { mkdirs() }.resolve("config.json")
            .writeText("""{"screenKey": "local", "parametersKey": "s42", "parametersName": "Store"}""")
        store.setAutoStart(true)
        val entry = launch().get()
        assertEquals(listOf(ViewerActivity::class.java.name), started())
        assertEquals("local", store.screenKey)
        assertEquals("Store:", entry.findViewById<TextView>(R.id.tvParamKey).text.toString())
        assertEquals("s42", entry.findViewById<EditText>(R.id.etParamKey).text.toString())
    }
}
