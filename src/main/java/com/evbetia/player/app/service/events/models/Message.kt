package com.evbetia.player.app.service.events.models

/**
 * One Ably message; payload is its data as text.
 */
data class Message(val payload: String)
