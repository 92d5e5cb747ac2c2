/*
 * Checks that a custom API setting polled while a ScreenPlayerModel plays stores each changed
 * answer and fires the event it names. A local HttpServer answers on /weather with the current
 * temperature and echoes the JSON it was sent. The test adds the green item of the lobby screen to
 * the "hot" event, stores a setting that POSTs to that server, and waits for the first answer. It
 * then hands a PlaylistRotator to the EventsHandler, raises the temperature, and checks the new
 * value in the content parameters, the cache and the event properties, and that the event brings
 * green forward. After each test the model is terminated and the server stopped.
 */
package com.evbetia.player.app.service.settings.api

import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository
import com.evbetia.player.model.PlaylistRotator
import com.evbetia.player.model.ScreenPlayerModel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetSocketAddress

/** Custom API polling while a screen plays, against a small HTTP server started here. */
@RunWith(RobolectricTestRunner::class)
class CustomApiServiceTest {

    @get:Rule
    val standIn = StandInServerRule()

    /** The temperature the API answers with; the answer also echoes the POSTed body. */
    @Volatile
    private var temperature = 20
    /**
     * Port 0 lets the system choose a free port, which the setting's URL later reads back from
     * api.address.
     */
    private val api = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/weather") { exchange ->
            val answer = JsonObject()
            answer.addProperty("temp", temperature)
            // The echoed body is parsed as JSON, so the answer proves the request went out with a
            // JSON body.
            answer.add("asked", JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()))
            val bytes = answer.toString().toByteArray()
            // The length is given up front, so the answer is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private var model: ScreenPlayerModel? = null

    @After
    fun stop() {
        model?.terminate()
        api.stop(0)
    }

    @Test
    fun aChangedAnswerIsStoredAndFiresTheSettingsEventDuringPlay() {
        val lobby = File(standIn.content, "screens/lobby.json")
        // Inserts an eventTypesList right after green's creativeKey. If lobby.json lacks that
        // exact text, replace changes nothing and green gets no event type.
        lobby.writeText(lobby.readText().replace("\"creativeKey\": \"green\",", "\"creativeKey\": \"green\", \"eventTypesList\": [\"hot\"],"))
        val context = AndroidAppContext.instance
        CustomApiSettingsRepository(context.envConf.preferences).add(CustomApiSettingModel(
            name = "Weather", url = "http://localhost:${api.address.port}/weather", body = """{"city": "Oslo"}""",
            requestType = "POST", propertyKey = "weather", refreshInterval = 1, sendEventOnResponse = true, eventName = "hot"))

        val model = ScreenPlayerModel(context, "lobby", 640, 360, false).also { model = it }
        model.activateUpdate()
        // The propertyKey "weather" names the subtree under "@customapi", so the answer's temp
        // field is found at "weather.temp".
        val weather = { model.contentParameters["@customapi"]!!.find("weather.temp")?.value }
        // the event of the first answer comes just after its property; no rotator takes it yet
        standIn.waitFor("the screen and the first answer") {
            model.screen.hasItems() && weather() == "20" && context.remoteEventPropertiesStore.eventProperties["temp"] == "20"
        }
        // the body goes out as JSON, as the settings screen's Test button sends it
        assertEquals("Oslo", model.contentParameters["@customapi"]!!.find("weather.asked.city")!!.value)
        // the presenter playing the screen gives its rotator to the events handler
        val rotator = PlaylistRotator(model.screen)
        // Only after this hand-over can the handler steer a rotator. Until then the "hot" event
        // moves nothing.
        KoinJavaComponent.get<EventsHandler>(EventsHandler::class.java).setPlaylistRotator(rotator)
        // The first item of the lobby order is red, so the rotator has not yet been moved by any
        // event.
        rotator.nextItem()
        assertEquals("red", rotator.item.creativeKey)

        // Marked @Volatile because the server's handler thread reads it while this test thread
        // changes it. The next poll answers with 39.
        temperature = 39
        // The "event hot: " log entry is taken as the sign that the changed answer fired its
        // event.
        standIn.waitFor("the changed answer and its event") { ShadowLog.getLogs().any { it.msg.startsWith("event hot: ") } }
        assertEquals("39", weather())
        // The whole answer is kept as a string under this cache key, so the new temperature shows
        // up in it.
        assertTrue(context.cacheManager.getCachedString("CUSTOM_API_PROERTY_VALUE_KEY").contains("\"temp\":39"))
        assertEquals("39", context.remoteEventPropertiesStore.eventProperties["temp"])
        rotator.nextItem()
        // After red, lobby's order would reach clip next. Getting green instead shows the event
        // put its item forward.
        assertEquals("green", rotator.item.creativeKey)
    }
}
