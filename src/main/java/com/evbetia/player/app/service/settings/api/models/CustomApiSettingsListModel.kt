/*
 * Wraps the ordered settings list so it serializes as one JSON object.
 */
package com.evbetia.player.app.service.settings.api.models

data class CustomApiSettingsListModel(
    var settingsList: MutableList<CustomApiSettingModel> = ArrayList()
)
