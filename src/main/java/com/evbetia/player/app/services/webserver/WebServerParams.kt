package com.evbetia.player.app.services.webserver

/**
 * Holder class for parameters that are needed to configure web server.
 *
 * @param port Port on which the web server operates.
 */
class WebServerParams(port: Int) {

    var port: Int = port

    /**
     * Starts with plain connections; keystorePassword stays null until set.
     */
    var useTls = false

    var keystorePassword: String? = null
}
