/*
 * Contract for starting, stopping and reading the custom API value tree.
 */
package com.evbetia.player.app.service.settings.api

import com.evbetia.player.model.script.ValueTree

interface ICustomApiService {

    fun getValueTree() : ValueTree?

    fun start()

    fun stop()

}
