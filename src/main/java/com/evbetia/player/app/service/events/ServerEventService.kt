/*
 * Turns player events pushed over the realtime client into calls on the injected EventsHandler.
 * subscribeEvents() subscribes the topic for a channel id with one shared listener, which parses
 * each JSON payload with Gson into a RemoteEvent and forwards it; start() and stop() just pass
 * through to the client.
 */
package com.evbetia.player.app.service.events

import com.google.gson.Gson
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.events.models.Message
import com.evbetia.player.app.service.events.models.RemoteEvent

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ServerEventService(private val ablyClient: IAblyClient) : KoinComponent, IServerEventsService {

    private val gson: Gson = Gson()

    private val eventsHandler: EventsHandler by inject()

    override fun subscribeEvents(channelId: String) {
        // The topic is the prefix plus the id, e.g. channel id abc gives playerEvents/abc.
        ablyClient.subscribe("$CHANNEL_PLAYER_EVENT/$channelId", eventsListener)
    }

    private val eventsListener = object : MessageListener {
        override fun onMessage(message: Message) {
            logger.info(TAG, "Received event message. Payload: ${message.payload}")
            // A payload Gson cannot parse throws here, so the handler is not called for it.
            val remoteEvent = gson.fromJson(message.payload, RemoteEvent::class.java)
            eventsHandler.onRemoteEvent(remoteEvent)
        }
    }

    override fun start() {
        ablyClient.start()
    }

    override fun stop() {
        ablyClient.stop()
    }

    companion object {
        private const val CHANNEL_PLAYER_EVENT = "playerEvents"

        private val logger: ILogger = AppContext.logger()
        private val TAG = ServerEventService::class.java.simpleName
    }
}
