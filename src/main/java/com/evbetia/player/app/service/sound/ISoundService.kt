/*
 * Contract for playing sound files one after another, with an error callback, and for stopping.
 */
package com.evbetia.player.app.service.sound

import java.io.IOException

interface ISoundService {
    @Throws(IOException::class)
    fun playSoundFilesSequentially(list: List<String>?, onError: (String) -> Unit)
    fun stop()
}
