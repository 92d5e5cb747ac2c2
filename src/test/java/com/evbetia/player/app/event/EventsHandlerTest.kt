package com.evbetia.player.app.event

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.serialevents.PermissionUtil
import com.evbetia.player.app.serialevents.SerialEventsManager
import com.evbetia.player.app.service.events.models.RemoteEvent
import com.evbetia.player.app.service.events.models.RemoteEventData
import org.junit.After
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import standin.RealtimeServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.Base64

/**
 * Events from each source, during playback of a screen of red and blue with "promo" bound to an
 * event (playOnlyOnEvent): the event makes promo play next, then the rotation goes on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EventsHandlerTest.RecordingUsbManager::class])
class EventsHandlerTest {

    @get:Rule
    val standIn = StandInServerRule()

    /**
     * The Robolectric application, used here for the USB system service and the app's files
     * folder.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val played get() = standIn.played
    private var viewer: ActivityController<ViewerActivity>? = null

    @After
    fun close() {
        // The safe calls are needed because the USB settings test never calls play, so no viewer
        // exists there.
        viewer?.pause()?.stop()?.destroy()
    }

    /**
     * The default first item, a 5 s photo; without events the rotation is this item then blue,
     * with promo kept out.
     */
    private val firstItem = """{"type": "PHOTO", "creativeKey": "red", "duration": 5, "mediaUrl": "/media/red.png"}"""

    /** Plays the screen until its first item shows. */
    private fun play(event: String, first: String = firstItem) {
        // promo carries the given event type and playOnlyOnEvent, so it plays only when that event
        // arrives.
        File(standIn.content, "screens/events.json").writeText("""
            {"screenKey": "events", "playlists": [{"playlistKey": "main", "playlistItems": [$first,
              {"type": "PHOTO", "creativeKey": "blue", "duration": 5, "mediaUrl": "/media/blue.png"},
              {"type": "PHOTO", "creativeKey": "promo", "duration": 5, "mediaUrl": "/media/green.png",
               "eventTypesList": ["$event"], "playOnlyOnEvent": true}]}]}
        """)
        // Set before the activity is built, so the viewer starts on the events screen.
        AndroidAppContext.instance.sharedStore.setScreenKey("events")
        viewer = Robolectric.buildActivity(ViewerActivity::class.java).setup()
        standIn.waitFor("the first item") { played.isNotEmpty() }
    }

    /** Waits until the events handler has handed the event's item to the rotation. */
    private fun waitForTrigger(event: String) =
        standIn.waitFor("event $event") { ShadowLog.getLogs().any { it.msg.startsWith("event $event: ") } }

    /**
     * Each pass moves Robolectric's clock by 500 ms, so a 5 s item takes about ten passes before
     * the next key is recorded.
     */
    private fun playUntil(count: Int) {
        while (played.size < count) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
    }

    @Test
    fun anEventPlaysItsItemNextAndAnUnknownOneChangesNothing() {
        play("doors-open")
        val eventsHandler = KoinJavaComponent.get<EventsHandler>(EventsHandler::class.java)
        // doors-closed matches no item, so the next three plays are red, blue, red, exactly as
        // without events.
        eventsHandler.onEvent(listOf("doors-closed"))
        playUntil(3)
        // Sent while the second red shows: promo, bound to doors-open, plays next and blue
        // follows, giving red, blue, red, promo, blue.
        eventsHandler.onEvent(listOf("doors-open"))
        playUntil(5)
        assertEquals(listOf("red", "blue", "red", "promo", "blue"), played)
    }

    @Test
    fun noEventTakesOverAnItemThatIgnoresThemAndARemoteEventsCreativeKeyLimitsTheMatch() {
        // The first item gets ignoreEventsWhilePlaying, so the doors-open sent while it shows is
        // dropped and blue follows as usual.
        play("doors-open", firstItem.replace("}", ", \"ignoreEventsWhilePlaying\": true}"))
        val eventsHandler = KoinJavaComponent.get<EventsHandler>(EventsHandler::class.java)
        eventsHandler.onEvent(listOf("doors-open"))
        playUntil(2)
        // This remote event names creativeKey blue, which does not match promo. Red plays next,
        // and the creative params are not stored, leaving eventProperties null.
        eventsHandler.onRemoteEvent(RemoteEvent("doors-open", null, RemoteEventData("blue", mapOf("sounds" to "chime"))))
        playUntil(3)
        assertEquals(listOf("red", "blue", "red"), played)
        assertEquals(null, AndroidAppContext.instance.remoteEventPropertiesStore.eventProperties)
    }

    @Test
    fun aRemoteEventPublishedOnThePlayersChannelPlaysItsItemNextWithItsData() {
        val key = "standin.player:realtime-secret"
        File(standIn.content, "ably-key.txt").writeText(key)
        val realtime = RealtimeServer.start(0, key)
        try {
            standIn.preferences().edit().putString("ably.realtimeHost", "localhost")
                .putString("ably.port", realtime.port.toString()).putString("ably.tls", "false").commit()
            play("doors-open")
            // Screen services subscribe to the player's own channel, whose name ends in the player
            // id.
            AndroidAppContext.instance.initScreenServices()
            val channel = "playerEvents/" + AndroidAppContext.instance.playerInfo.playerId
            standIn.waitFor("the subscription") { realtime.subscribers(channel) == 1 }

            // Publishing starts only after exactly one subscriber is on the channel. The channel
            // name contains a slash, hence the URL encoding of that path segment.
            val publish = URL("http://localhost:${realtime.port}/channels/${URLEncoder.encode(channel, "UTF-8")}/messages")
                .openConnection() as HttpURLConnection
            publish.requestMethod = "POST"
            publish.doOutput = true
            publish.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(key.toByteArray()))
            publish.outputStream.use {
                // The outer name is the message name. Its data holds the event name doors-open
                // plus the data the handler uses: creativeKey promo matches the bound item, and
                // creativeParams become the stored event properties.
                it.write("""{"name": "event", "data": {"name": "doors-open", "data": {"creativeKey": "promo", "creativeParams": {"sounds": "chime"}}}}""".toByteArray())
            }
            assertEquals(201, publish.responseCode)
            waitForTrigger("doors-open")
            playUntil(3)
            // The event arrived while red showed, so promo cuts in before blue.
            assertEquals(listOf("red", "promo", "blue"), played)
            assertEquals("chime", AndroidAppContext.instance.remoteEventPropertiesStore.eventProperties["sounds"])
        } finally {
            realtime.stop()
        }
    }

    @Test
    fun theEventInTheResponseToATouchAreasRequestPlaysItsItemNextWithItsData() {
        // The touch area's request URL serves this JSON; its event is what the handler fires, and
        // its eventData is what gets stored.
        File(standIn.content, "media/scan.json").writeText("""{"success": true, "data": {"event": "scanned", "eventData": {"barcode": "4006381333931"}}}""")
        // The first item is a content panel covered by a 4000 by 4000 touch area, so a tap at the
        // window's centre lands inside it.
        play("scanned", """{"type": "CONTENT", "creativeKey": "panel", "duration": 5, "widgets": [{"type": "touch",
            "left": 0, "top": 0, "width": 4000, "height": 4000, "action": "sendHttpRequest", "httpRequest": {"url": "/media/scan.json"}}]}""")
        val screen = viewer!!.get().window.decorView
        val now = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart at the centre make one tap.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen.width / 2f, screen.height / 2f, 0))
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screen.width / 2f, screen.height / 2f, 0))
        waitForTrigger("scanned")
        playUntil(3)
        assertEquals(listOf("panel", "promo", "blue"), played)
        assertEquals("4006381333931", AndroidAppContext.instance.remoteEventPropertiesStore.eventProperties["barcode"])
    }

    /**
     * Reflection sets the static instance field to null before play, so getInstance creates a
     * manager bound to this test's application.
     */
    @Test
    fun aLineFromTheUsbSerialDevicePlaysTheItemOfItsEventNext() {
        // the manager is one per process, but Robolectric starts an app per test
        SerialEventsManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        play("SIR:SW[1]")
        // a Prolific adapter (the ids the settings default to), its data read one byte at a time
        val input = UsbEndpoint(UsbConstants.USB_DIR_IN or 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)
        // The interface carries only the endpoint built above: address 1 with the IN direction
        // bit, bulk transfer, packet size 1.
        val usbInterface = UsbInterface(0, 0, "serial", 0xff, 0, 0).apply { setEndpoints(arrayOf(input)) }
        val configuration = UsbConfiguration(1, "serial", 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x67B, 0x23D3, 0, 0, 0, "Prolific", "USB-Serial", "1.0",
            arrayOf(configuration), "0001", false, false, false, false, false).build(IUsbSerialReader.Default())
        // The device is added with permission already granted, so opening it needs no prompt.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)

        AndroidAppContext.instance.initScreenServices()
        // opened is set by RecordingUsbManager when initScreenServices opens the device. The line
        // ends in CR LF, and its text is the event type the promo item carries.
        Shadow.extract<ShadowUsbDeviceConnection>(RecordingUsbManager.opened).writeIncomingData("SIR:SW[1]\r\n".toByteArray())
        waitForTrigger("SIR:SW[1]")
        playUntil(3)
        assertEquals(listOf("red", "promo", "blue"), played)
        // Closes the connection opened through the process-wide manager once the test is done with
        // it.
        SerialEventsManager.getInstance(app).closeConnections()
    }

    @Test
    fun theUsbSettingsThatRootCopiesAreWrittenInTheAppsOwnFolder() {
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x67B, 0x23D3, 0, 0, 0, "Prolific", "USB-Serial", "1.0",
            arrayOf(), "0001", false, false, false, false, false).build(IUsbSerialReader.Default())
        // DeviceFilter takes the device's ids, and the file holds them in decimal: 0x67B is 1659
        // and 0x23D3 is 9171.
        PermissionUtil.writeSettingsLocked(app, PermissionUtil.DeviceFilter(device))
        assertTrue(File(app.filesDir, "usb_device_manager.xml").readText().contains("vendor-id=\"1659\" product-id=\"9171\""))
    }

    /** Keeps the connection the app opens, to feed it the device's data. */
    @Implements(UsbManager::class)
    class RecordingUsbManager : ShadowUsbManager() {
        @Implementation
        override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }

        companion object {
            /**
             * Static so the test can reach the connection opened inside the app; each openDevice
             * call overwrites it.
             */
            var opened: UsbDeviceConnection? = null
        }
    }
}
