/*
 * Opens SettingsExtraValueActivity with one stored pair and adds a second through the key and
 * value fields. It then deletes the first pair from the list, checking the customExtraInfo JSON
 * after each step.
 */
package com.evbetia.player.app.presentation.ui

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.evbetia.player.app.conf.AndroidAppContext
import com.powerportalz.android.player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The extra player info editor: pairs kept as JSON under customExtraInfo. */
@RunWith(RobolectricTestRunner::class)
class SettingsExtraValueActivityTest {

    @After
    fun stop() {
        stopKoin()
    }

    @Test
    fun pairsAreAddedAndDeletedAndKeptAsJson() {
        val settings = AndroidAppContext.instance.envConf.preferences
        // Stored before the activity is built, so the list starts with the floor row.
        settings.putString("customExtraInfo", """{"list":[{"key":"floor","value":"3"}]}""")
        val editor = Robolectric.buildActivity(SettingsExtraValueActivity::class.java).setup().get()
        val key = editor.findViewById<EditText>(R.id.key_edit_text)
        val value = editor.findViewById<EditText>(R.id.value_edit_text)
        val add = editor.findViewById<Button>(R.id.add_button)

        // add is enabled only with both fields filled (blanks do not count)
        assertFalse(add.isEnabled)
        key.setText("room")
        assertFalse(add.isEnabled)
        value.setText("  ")
        assertFalse(add.isEnabled)
        // Surrounding spaces do not stop the value from counting and are trimmed, so " A1 " is
        // saved as A1.
        value.setText(" A1 ")
        assertTrue(add.isEnabled)
        add.performClick()
        // A successful add empties the key field, which disables the button again, and appends the
        // pair to the end of the JSON list.
        assertEquals("", key.text.toString())
        assertFalse(add.isEnabled)
        assertEquals("""{"list":[{"key":"floor","value":"3"},{"key":"room","value":"A1"}]}""", settings.getString("customExtraInfo"))

        // row 0 holds the first pair, "floor" (the list shows the newest on top)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The looper was idled just above so the RecyclerView lays out its rows and
        // findViewHolderForAdapterPosition can return one.
        val list = editor.findViewById<RecyclerView>(R.id.container)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.delete_button).performClick()
        // Deleting the row removes that pair from the stored JSON and from the adapter.
        assertEquals("""{"list":[{"key":"room","value":"A1"}]}""", settings.getString("customExtraInfo"))
        assertEquals(1, list.adapter!!.itemCount)
    }
}
