/*
 * Checks, under Robolectric, that starting the application process sets up the app context and the
 * Koin graph, and that two preference stores opened on one shared-preferences name see each
 * other's writes. Each test uses the Robolectric application, and the @After hook stops Koin so
 * the next test's application start can set up its graph again.
 */
package com.evbetia.player.app

import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient
import com.evbetia.player.app.store.AndroidPropertyStore
import com.evbetia.player.model.item.schedule.PlayScheduleValidator
import com.evbetia.player.platform.Platform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @After
    fun stop() {
        // Koin's global context outlives a test; stopping it lets the next Robolectric application
        // start its own graph instead of finding one already started.
        stopKoin()
    }

    @Test
    fun theAppProcessStartsWithTheContextAndKoinUp() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(App::class.java, app.javaClass)
        assertSame(AndroidAppContext.instance, AppContext.getInstance())
        assertNotNull(Platform.UI)
        // Two lookups returning the same object shows that EventsHandler is handed out as one
        // shared instance rather than a new one per lookup.
        assertSame(KoinJavaComponent.get<EventsHandler>(EventsHandler::class.java),
            KoinJavaComponent.get<EventsHandler>(EventsHandler::class.java))
        assertNotNull(KoinJavaComponent.get<PlayScheduleValidator>(PlayScheduleValidator::class.java))
        assertNotNull(KoinJavaComponent.get<IEvbetiaWebServerServiceClient>(IEvbetiaWebServerServiceClient::class.java))
    }

    @Test
    fun aSettingWrittenByOneStoreIsReadByTheOther() {
        val app = RuntimeEnvironment.getApplication()
        val sharedStore = AndroidAppContext.instance.sharedStore
        // A second store on the same preferences name as the shared store; the checks go both
        // ways: raw keyed writes show up in the shared store's typed fields, and the shared
        // store's setter shows up under the raw key.
        val propertyStore = AndroidPropertyStore(app, AndroidAppContext.getSharedPreferencesName(app))

        propertyStore.putInt("webServerDefaultPort", 9090)
        propertyStore.putString("thermometerEventsPrefix", "temp")
        assertEquals(9090, sharedStore.prefWebServerPort)
        assertEquals("temp", sharedStore.prefThermometerEventsPrefix)

        sharedStore.setScreenKey("lobby")
        assertEquals("lobby", propertyStore.getString("screenKey"))
    }
}
