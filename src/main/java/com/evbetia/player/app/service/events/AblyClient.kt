/*
 * Connects the player to Ably realtime messaging and hands each channel message on as a Message.
 * The client is built disconnected and connects only in start(); each subscribe() attaches a
 * listener and also adds its topic to the token request. Whenever Ably needs a token, the auth
 * callback posts that request to the player backend and turns the signed reply into an Ably
 * TokenRequest.
 */
package com.evbetia.player.app.service.events

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.events.models.Message
import com.evbetia.player.app.service.events.tokenrequest.Channels
import com.evbetia.player.app.service.events.tokenrequest.TokenRequest
import com.evbetia.player.model.retrofit.Retrofit

import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel
import io.ably.lib.realtime.ConnectionStateListener
import io.ably.lib.rest.Auth
import io.ably.lib.types.AblyException
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.ErrorInfo

class AblyClient(private val appContext: IAppContext): IAblyClient, ConnectionStateListener {

    private val logger: ILogger = AppContext.logger()
    /**
     * Channels subscribed through this client, kept so stop() can unsubscribe each one.
     */
    private val channels: MutableList<Channel> = mutableListOf()
    /**
     * Body posted to the backend for every token; its channel list grows with each subscribe() and
     * is read each time the auth callback runs.
     */
    private var tokenRequest: TokenRequest = TokenRequest().apply {
        envType = appContext.envConf.profileConf.envProfile.profileId
        brand = appContext.playerInfo.playerBrand
    }

    /**
     * Declared last so logger, channels and tokenRequest are set before initAblyClient() runs;
     * autoConnect is off, so nothing connects here.
     */
    private val ablyRealtime: AblyRealtime = initAblyClient()

    override fun subscribe(topic: String, listener: MessageListener) {
        logger.info(TAG, "subscribing to topic: $topic")
        try {
            // Appended with no check for duplicates, so subscribing a topic twice lists it twice
            // in the token request.
            tokenRequest.channels.add(Channels(topic))
            val channel = ablyRealtime.channels[topic]
            // Only the string form of the message data reaches the listener; the message name and
            // other fields are dropped.
            channel.subscribe { message -> listener.onMessage(Message(message.data.toString())); }
            channels.add(channel)
        } catch (e: AblyException) {
            logger.error(TAG, "can not subscribe to topic: $topic", e)
        }
    }

    override fun start() {
        logger.info(TAG, "start")
        // Errors thrown here are logged, not rethrown, so callers cannot tell that start() failed.
        try {
            ablyRealtime.connection.on(this)
            ablyRealtime.options.autoConnect = true
            ablyRealtime.connect()
        } catch (e: AblyException) {
            logger.error(TAG, "ablyRealtime connection error", e)
        }
    }

    private fun initAblyClient(): AblyRealtime {
        val options = ClientOptions()
        options.autoConnect = false
        // Ably's own hosts, unless the settings name another realtime endpoint (e.g. a stand-in of
        // the service), which is then spoken to in JSON
        appContext.envConf.getString(PREF_REALTIME_HOST, null)?.let { host ->
            options.realtimeHost = host
            options.restHost = appContext.envConf.getString(PREF_REST_HOST, host)
            options.tls = appContext.envConf.getBool(PREF_TLS, true)
            // A non-numeric port throws NumberFormatException during construction; one value
            // serves both plain and TLS, e.g. 8080 is used whatever the TLS setting is.
            appContext.envConf.getString(PREF_PORT, null)?.toInt()?.let { options.port = it; options.tlsPort = it }
            options.useBinaryProtocol = false
        }
        options.authCallback = Auth.TokenCallback { params ->
            val url = appContext.getServerUrl(ABLY_TOKEN_URI)!!
            val result = Retrofit.apiInterface.ablyRequestToken(url, tokenRequest).execute().body()
            val token = result?.token
            logger.trace(TAG, "AblyRequestToken.Result: ${result?.success}")
            // no token request from the server: nothing to ask Ably with (the library tries again later)
            if (result?.success != true) throw AblyException.fromErrorInfo(ErrorInfo("no Ably token request: ${result?.error}", 401, 40170))
            Auth.TokenRequest().apply {
                keyName = result?.token?.keyName
                ttl = token?.ttl ?: 0L
                timestamp = token?.timestamp ?: 0L
                capability = token?.capability
                nonce = token?.nonce
                mac = token?.mac
            }
        }
        return AblyRealtime(options)
    }

    override fun stop() {
        logger.info(TAG, "stop")
        // Topics stay in tokenRequest.channels after this, so a later token request still names
        // them.
        channels.forEach { it.unsubscribe() }
        channels.clear()
        ablyRealtime.options.autoConnect = false
        ablyRealtime.close()
    }

    override fun onConnectionStateChanged(state: ConnectionStateListener.ConnectionStateChange) {
        logger.info(TAG, "ably client connection state changed. current: ${state.event}")
    }

    companion object {
        private const val ABLY_TOKEN_URI = "PlayerBackend/ably/request-token"
        private const val PREF_REALTIME_HOST = "ably.realtimeHost"
        private const val PREF_REST_HOST = "ably.restHost"
        private const val PREF_PORT = "ably.port"
        private const val PREF_TLS = "ably.tls"

        private val TAG = AblyClient::class.java.simpleName
    }
}
