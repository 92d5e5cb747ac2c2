/*
 * Adds an Authorization header to HTTP update connections by wrapping the current connection
 * handler. The extension installs the wrapper only for a non-null token that is not blank. The
 * wrapper sets the header first, then hands connection setup and response handling to the handler
 * it wrapped.
 */
package com.evbetia.player.model.update

import com.evbetia.player.model.widget.rss.TokenData
import org.apache.commons.lang3.StringUtils
import java.net.HttpURLConnection

fun HttpBinaryUpdateHandler<*>.addAuthorizationToken(data: TokenData?) {
    if (data != null && StringUtils.isNoneBlank(data.token)) {
        connHandler = AddAuthorizationTokenHandler(data, connHandler)
    }
}

open class AddAuthorizationTokenHandler(
    private val tokenData: TokenData,
    private val connHandler: IHttpConnHandler?,
) : IHttpConnHandler {
    override fun initConnection(connection: HttpURLConnection) {
        connection.setRequestProperty("Authorization", "Basic ${tokenData.token}")
        connHandler?.initConnection(connection)
    }

    override fun onResponse(connection: HttpURLConnection?): Boolean {
        // With no wrapped handler, the response is reported as false.
        return connHandler?.onResponse(connection) ?: false
    }

}
