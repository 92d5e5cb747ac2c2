/*
 * Contract for subscribing topics to listeners and starting or stopping the realtime connection.
 */
package com.evbetia.player.app.service.events

interface IAblyClient {

    fun subscribe(topic: String, listener: MessageListener)

    fun start()

    fun stop()
}
