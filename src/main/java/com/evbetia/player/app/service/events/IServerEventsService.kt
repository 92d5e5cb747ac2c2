/*
 * Contract for subscribing to server events by channel id and starting or stopping delivery.
 */
package com.evbetia.player.app.service.events

interface IServerEventsService {

    fun subscribeEvents(channelId: String)

    fun start()

    fun stop()

}
