/*
 * Android bootstrap: adds the platform Koin module to the setup it inherits from BootstrapCommon.
 */
package com.evbetia.player.app.conf.di

import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient
import com.evbetia.player.app.services.webserver.EvbetiaWebServerServiceClient
import org.koin.core.module.Module
import org.koin.dsl.module

class BootstrapAndroid(appContext: IAppContext) : BootstrapCommon(appContext) {
    override val platformModule: Module
        get() = module {
            // As a single, one client is shared by every request for
            // IEvbetiaWebServerServiceClient.
            single<IEvbetiaWebServerServiceClient> {
                EvbetiaWebServerServiceClient()
            }
        }
}
