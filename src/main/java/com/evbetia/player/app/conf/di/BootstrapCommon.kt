/*
 * Builds the Koin dependency graph for the app from a common module of singletons plus a platform
 * module that subclasses may replace; initKoin loads both into the global context.
 */
package com.evbetia.player.app.conf.di

import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.report.AppReportManager
import com.evbetia.player.app.report.IReportManager
import com.evbetia.player.app.service.user.UserService
import com.evbetia.player.model.item.schedule.ITimerProvider
import com.evbetia.player.model.item.schedule.PlayScheduleDaysConverter
import com.evbetia.player.model.item.schedule.PlayScheduleValidator
import com.evbetia.player.model.item.schedule.TimerProvider
import com.evbetia.player.util.StringDateUtil
import com.evbetia.player.util.time.LocalTimeProvider
import com.evbetia.player.util.time.CalendarLocalTimeProvider
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.dsl.onClose

open class BootstrapCommon(appContext: IAppContext) {

    /**
     * Each entry is a single, so Koin creates it once on first request, and each get() resolves a
     * constructor argument by type from this same graph.
     */
    val commonLib = module {
        single { appContext }

        single { UserService(get()) }
        single { EventsHandler() }
        // its workers stop with the Koin context
        single { AppReportManager(get()) } onClose { it?.shutdown() } bind IReportManager::class
        single { StringDateUtil() }

        single { PlayScheduleValidator() }
        single { PlayScheduleDaysConverter() }
        // Bound under the interface type, so callers must request ITimerProvider rather than
        // TimerProvider.
        single<ITimerProvider> { TimerProvider() }
        single<LocalTimeProvider> { CalendarLocalTimeProvider() }
    }

    /**
     * Call once per process; Koin refuses to start a second global context.
     */
    fun initKoin() {
        startKoin {
            modules(commonLib, platformModule)
        }
    }

    /**
     * Defaults to an empty module; subclasses override it to add platform bindings. As a getter,
     * it builds a new module on each access.
     */
    open val platformModule: Module
        get() = module { }
}
