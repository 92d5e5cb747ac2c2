/*
 * Screen-switch requests that settings fragments send to their host activity.
 */
package com.evbetia.player.app.settings.api

interface ApiSettingsCallback {

    fun onAddClicked()

    fun onModifyClicked(i: Int)

    fun onSaveClicked()

    fun onCancelClicked()

}
