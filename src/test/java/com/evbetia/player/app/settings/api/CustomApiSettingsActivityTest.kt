/*
 * Drives the API integration settings screen through its views. The list is read from
 * CustomApiSettingsRepository, and the editor opens from Add or a row's Edit. The editor's Test
 * button sends the edited request to a local echo HttpServer, Save stores the setting, and Delete
 * asks for confirmation in a dialog. Assertions read the stored settings back through a new
 * repository over the app's preferences. A last test checks that a field tied to LiveData by
 * linkToLiveData keeps the cursor where the user types.
 */
package com.evbetia.player.app.settings.api

import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository
import com.evbetia.player.app.settings.api.list.linkToLiveData
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.powerportalz.android.player.R
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.time.Duration

/** Settings → API integration: the list, the editor with its Test button, and delete. */
@RunWith(RobolectricTestRunner::class)
class CustomApiSettingsActivityTest {

    /** Answers with the method, the X-Unit header and the JSON body it was sent. */
    private val api = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        // Every path is answered here, so the "/echo" URL typed in the editor reaches this
        // handler.
        createContext("/") { exchange ->
            val answer = JsonObject()
            answer.addProperty("method", exchange.requestMethod)
            // Echoes the X-Unit header, so the answer shows whether a header added in the editor
            // was sent.
            answer.addProperty("unit", exchange.requestHeaders.getFirst("X-Unit"))
            answer.add("asked", JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()))
            val bytes = answer.toString().toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stop() {
        api.stop(0)
        stopKoin()
    }

    /**
     * Each call builds a new repository over the preferences, so assertions see the stored list
     * rather than any list the activity keeps.
     */
    private fun settings() = CustomApiSettingsRepository(AndroidAppContext.instance.envConf.preferences).apiSettingsListModel.settingsList

    @Test
    fun listAddTestEditAndDeleteSettings() {
        // A setting already stored before the screen opens, which becomes row 0. Its URL is never
        // called here.
        CustomApiSettingsRepository(AndroidAppContext.instance.envConf.preferences)
            .add(CustomApiSettingModel(name = "Weather", url = "http://localhost:1/", requestType = "GET", refreshInterval = 30))
        val activity = Robolectric.buildActivity(CustomApiSettingsActivity::class.java).setup().get()
        fun <T : android.view.View> view(id: Int) = activity.findViewById<T>(id)
        // findViewHolderForAdapterPosition returns null for a row that is not laid out yet. That
        // is why show() runs before rows are read.
        fun row(position: Int) = view<RecyclerView>(R.id.apiListRecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
        // Runs 100 ms of main-looper time, so posted list and LiveData updates reach the views.
        fun show() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        show()
        assertEquals("Weather", row(0).findViewById<TextView>(R.id.name).text.toString())

        view<Button>(R.id.add_button).performClick()
        view<EditText>(R.id.name).setText("Echo")
        view<EditText>(R.id.url).setText("http://localhost:${api.address.port}/echo")
        // Index 1 of the spinner is POST, as the saved model below confirms.
        view<Spinner>(R.id.requestTypeSpinner).setSelection(1)
        // Lets the spinner's selection take effect before the body field is filled.
        show()
        view<EditText>(R.id.requestBodyEditText).setText("""{"q": "rain"}""")
        view<EditText>(R.id.headerKeyEditText).setText("X-Unit")
        view<EditText>(R.id.headerValueEditText).setText("C")
        // The header only joins the request once addHeaderButton takes the typed key and value.
        view<Button>(R.id.addHeaderButton).performClick()
        view<EditText>(R.id.refreshIntervalEditText).setText("5")
        view<EditText>(R.id.propertyKey).setText("echo")
        view<CheckBox>(R.id.sendEventCheckBox).isChecked = true
        view<EditText>(R.id.eventNameEditText).setText("hot")
        view<Button>(R.id.test_button).performClick()
        val result = view<TextView>(R.id.test_result)
        // The Test request answers from another thread. This loop gives it up to 10 s of real
        // time, running the main looper so the posted result can reach the TextView.
        val end = System.currentTimeMillis() + 10_000
        while (result.text.isEmpty() && System.currentTimeMillis() < end) {
            show()
            Thread.sleep(20)
        }
        // The result is the status code, the reason and the echoed answer. The answer shows POST,
        // the header value C and the parsed body, in the order the echo server added them.
        assertTrue(result.text.toString(), result.text.startsWith("200 : OK \n {\"method\":\"POST\",\"unit\":\"C\",\"asked\":{\"q\":\"rain\"}}"))

        view<Button>(R.id.save_button).performClick()
        show()
        // The new setting is index 1 because Weather stays at 0. The fields are, in order: name,
        // url, body, headers, method, propertyKey, interval 5, send event on, and event name.
        assertEquals(CustomApiSettingModel("Echo", "http://localhost:${api.address.port}/echo", """{"q": "rain"}""", mutableListOf("X-Unit" to "C"),
            "POST", "echo", 5, true, "hot"), settings()[1])

        // Opening the editor from the row loads the stored fields back, which is checked on the
        // spinner and the interval.
        row(1).findViewById<Button>(R.id.edit).performClick()
        assertEquals("POST", view<Spinner>(R.id.requestTypeSpinner).selectedItem)
        assertEquals("5", view<EditText>(R.id.refreshIntervalEditText).text.toString())
        view<EditText>(R.id.name).setText("Echo 2")
        view<Button>(R.id.save_button).performClick()
        show()
        // Saving an edited setting replaces it where it was: the list still holds two settings,
        // with the renamed one second.
        assertEquals(listOf("Weather", "Echo 2"), settings().map { it.name })

        row(0).findViewById<Button>(R.id.delete).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button cancels, so both settings remain.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(2, settings().size)
        row(0).findViewById<Button>(R.id.delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        show()
        assertEquals(listOf("Echo 2"), settings().map { it.name })
        // The list's adapter follows the deletion, down to one row.
        assertEquals(1, view<RecyclerView>(R.id.apiListRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun aBodyThatIsNoJsonIsShownAsTheTestResultAndAnEmptyIntervalKeepsItsValue() {
        val activity = Robolectric.buildActivity(CustomApiSettingsActivity::class.java).setup().get()
        fun <T : android.view.View> view(id: Int) = activity.findViewById<T>(id)
        view<Button>(R.id.add_button).performClick()
        view<EditText>(R.id.name).setText("Clock")
        view<EditText>(R.id.requestBodyEditText).setText("{not json")
        // The body is not valid JSON, so the result shows the Gson exception. The test only checks
        // the text starts with the class name.
        view<Button>(R.id.test_button).performClick()
        assertTrue(view<TextView>(R.id.test_result).text.startsWith("com.google.gson.JsonSyntaxException"))
        view<EditText>(R.id.refreshIntervalEditText).setText("")
        view<Button>(R.id.save_button).performClick()
        // Worked example: an interval left blank is saved as 0, and the setting is stored under
        // its name.
        assertEquals(listOf("Clock" to 0), settings().map { it.name to it.refreshInterval })
    }

    @Test
    fun aFieldLinkedToLiveDataKeepsTheCursorWhereTheUserTypes() {
        val activity = Robolectric.buildActivity(CustomApiSettingsActivity::class.java).setup().get()
        // The field is bound to a LiveData holding "ad". Idling shows that text in the field.
        val field = EditText(activity).apply { linkToLiveData(activity, MutableLiveData("ad")) }
        shadowOf(Looper.getMainLooper()).idle()
        // Worked example: the cursor sits between a and d. Typing b gives "abd" with the cursor at
        // 2, and typing c there gives "abcd". If the LiveData echo moved the cursor to the end, c
        // would land after d, making "abdc".
        field.setSelection(1)
        for (typed in listOf("b", "c")) {
            field.text.insert(field.selectionStart, typed)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("abcd", field.text.toString())
    }
}
