/*
 * Tests the app's built-in web server service from the outside. The settings switches start it
 * over plain HTTP, restart it with TLS from a keystore made with keytool, and stop it. A request
 * to /event makes the viewer play an item meant only for events, /counter adds up and answers, bad
 * requests get error codes, and a port in use shows a toast. A custom shadow of the job scheduler
 * builds the service and calls onHandleWork at once, so JobIntentService work really runs. A
 * @Before wipes JobIntentService's kept enqueuers so that shadow is the one used. Each test takes
 * a free port from a throwaway ServerSocket and stops the server afterwards.
 */
package com.evbetia.player.app.services.webserver

import android.app.AlertDialog
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.os.Looper
import android.preference.EditTextPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import androidx.core.app.JobIntentService
import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.SettingsActivity
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.conf.AndroidAppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EvbetiaWebServerServiceTest.WorkRunningJobScheduler::class])
class EvbetiaWebServerServiceTest {

    @get:Rule
    val standIn = StandInServerRule()

    /**
     * Binds port 0 to learn a free port, then closes the socket so the service can bind that port
     * itself.
     */
    private val port = ServerSocket(0).use { it.localPort }

    /** JobIntentService keeps the job scheduler it first enqueued with, also an earlier test's: this test's runs the work. */
    @Before
    fun forgetEarlierSchedulers() {
        // Reads the private static map by reflection and empties it, so the next enqueue builds a
        // fresh enqueuer with this test's scheduler.
        JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun stopServer() {
        // Stopped after every test, so the next test can bind its own port.
        EvbetiaWebServerService.stopWork()
    }

    @Test
    fun switchedOnInSettingsItAnswersPlainThenWithTlsAndSwitchedOffItStops() {
        // The port must be stored before the activity and the service read it.
        standIn.preferences().edit().putInt("webServerDefaultPort", port).commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        // Tapping the switch's row goes through the same list click the user makes, and click
        // idles the looper so the start completes.
        click(settings, "webServerSwitch")
        // Status answers start with "OK" and a line giving the player id.
        assertTrue(get("http://localhost:$port/status").startsWith("OK\nplayerId: "))

        // the keystore goes where the settings screen stores a chosen one
        val keystore = File(settings.filesDir, "web_server_keystore.bks")
        // The keystore and its password are in place before TLS is switched on, since that tap is
        // what leads to the HTTPS answer asserted next.
        makeKeystore(keystore, "secret1")
        enterText(settings, "webServerTlsKeystorePassword", "secret1")
        click(settings, "webServerUseTls")
        assertTrue(get("https://localhost:$port/status", keystore, "secret1").startsWith("OK"))

        click(settings, "webServerSwitch")
        // Once switched off, nothing listens on the port, so connecting is refused.
        assertThrows(ConnectException::class.java) { get("https://localhost:$port/status", keystore, "secret1") }
    }

    @Test
    fun anEventSentToItPlaysTheMatchingItem() {
        // In the events screen, green plays only on the "doorbell" event. Without it, the rotation
        // is red and then blue, following orderKey.
        File(standIn.content, "screens/events.json").writeText("""
            {"screenKey": "events", "name": "Events", "company": "standin", "playlists": [{"playlistKey": "main",
              "playlistItems": [
                {"type": "PHOTO", "creativeKey": "red", "orderKey": "1", "duration": 5, "modified": 1700000000000, "mediaUrl": "/media/red.png"},
                {"type": "PHOTO", "creativeKey": "blue", "orderKey": "2", "duration": 5, "modified": 1700000000000, "mediaUrl": "/media/blue.png"},
                {"type": "PHOTO", "creativeKey": "green", "orderKey": "3", "duration": 5, "modified": 1700000000000, "mediaUrl": "/media/green.png",
                 "eventTypesList": ["doorbell"], "playOnlyOnEvent": true}]}]}
        """.trimIndent())
        AndroidAppContext.instance.sharedStore.setScreenKey("events")
        startFromSettings()
        val played = standIn.played
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java).setup()
        // The first played item shows the viewer is running before the event is sent.
        standIn.waitFor("the first item") { played.isNotEmpty() }

        // The event endpoint answers "OK" once it has taken a named event.
        assertEquals("OK", get("http://localhost:$port/event?name=doorbell"))
        // Each pass runs 500 ms of main-looper time, so the 5 s item durations can run out and
        // later items get played.
        while (played.size < 3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        // Worked example: red was playing when the event came, green came next because of it, and
        // then the rotation went back to blue. Index 1 is blue's place in the item list.
        assertEquals(listOf("red", "green", "blue"), played)
        assertEquals(1, AndroidAppContext.instance.playerStatus.playItemIndex)
        viewer.pause().stop().destroy()
    }

    @Test
    fun theCounterAddsUpButNotBelowZeroAndBadRequestsAreRefused() {
        startFromSettings()
        // Worked example: the counter starts at 0 here, so adding 2 gives "2". Adding -5 would
        // make -3, and the answer is held at 0.
        assertEquals("2", get("http://localhost:$port/counter?counter=2"))
        assertEquals("0", get("http://localhost:$port/counter?counter=-5"))
        // A counter that is not a number, an event without a name, and an unknown path are refused
        // with 400, 400 and 404.
        assertEquals(400, status("http://localhost:$port/counter?counter=many"))
        assertEquals(400, status("http://localhost:$port/event"))
        assertEquals(404, status("http://localhost:$port/other"))
    }

    @Test
    fun aPortInUseIsReported() {
        // Keeps the port bound while the server tries to start, so its bind fails. The toast only
        // appears after the main looper runs.
        ServerSocket(port).use {
            startFromSettings()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Web server start error"))
        }
    }

    /** The app starts the server the settings switched on. */
    private fun startFromSettings() {
        // These stored settings are read when initScreenServices starts the screen services, which
        // starts the server.
        standIn.preferences().edit().putInt("webServerDefaultPort", port).putBoolean("webServerDefaultEnabled", true).commit()
        AndroidAppContext.instance.initScreenServices()
    }

    /**
     * responseCode gives error statuses as numbers, whereas reading inputStream would throw on
     * them.
     */
    private fun status(url: String) = (URL(url).openConnection() as HttpURLConnection).responseCode

    /** A tap on the preference's row of the settings list. */
    private fun click(settings: PreferenceActivity, key: String) {
        // Finds the row whose Preference has the key. first() throws if no row shows that key.
        val adapter = settings.preferenceScreen.rootAdapter
        val position = (0 until adapter.count).first { (adapter.getItem(it) as? Preference)?.key == key }
        // A null view is enough, because the list passes the click on by position and id.
        settings.listView.performItemClick(null, position, adapter.getItemId(position))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun enterText(settings: PreferenceActivity, key: String, text: String) {
        click(settings, key)
        val preference = settings.findPreference(key) as EditTextPreference
        // The text goes into the dialog's field, and only the positive button stores it into the
        // preference.
        preference.editText.setText(text)
        (preference.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun get(url: String, keystore: File? = null, password: String? = null): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        // For HTTPS, the only trusted certificate is the one in the test keystore. The caller must
        // pass both keystore and password, or the !! throws.
        if (connection is HttpsURLConnection) {
            val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply { keystore!!.inputStream().use { load(it, password!!.toCharArray()) } }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
            // An SSLContext from that trust manager accepts the self-signed localhost key, and the
            // certificate's localhost name matches the host.
            connection.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
        }
        // Reads the whole body as text. On an error status the input stream throws, and status()
        // is used for those cases.
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    /** A self-signed key for localhost, in the keystore type the service loads. */
    private fun makeKeystore(file: File, password: String) {
        // Uses keytool from the JDK running the tests.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // The store type is the JVM's default, the same type get() loads through
        // KeyStore.getDefaultType(). The certificate carries localhost as both name and SAN and is
        // valid for 2 days.
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", KeyStore.getDefaultType(),
            "-keystore", file.path, "-storepass", password, "-keypass", password).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        // On failure, keytool's merged output becomes the error message.
        check(process.waitFor() == 0) { output }
    }

    /**
     * The system's job scheduler runs enqueued work (Robolectric's only records the job): the
     * service is created and handed the work's intent, as JobIntentService does on a job thread.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class WorkRunningJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        @Implementation
        override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
            Robolectric.buildService(EvbetiaWebServerService::class.java).create().get().onHandleWork(work.intent)
            return JobScheduler.RESULT_SUCCESS
        }
    }
}
