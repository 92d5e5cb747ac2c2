/*
 * Holds the setting being edited and where it belongs. selectModifiedOrCreate picks a stored
 * setting by index or a new one, and save later adds or updates according to that same index.
 */
package com.evbetia.player.app.settings.api.ui

import androidx.lifecycle.ViewModel

import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository

class CustomApiSettingsViewModel(val repository: CustomApiSettingsRepository) : ViewModel() {

    /**
     * Null means save appends the model as a new setting.
     */
    private var modifiedIndex: Int? = null
    var currentModelCustom: CustomApiSettingModel = CustomApiSettingModel()

    fun save() {
        val index = modifiedIndex
        if (index == null) {
            repository.add(currentModelCustom)
        } else {
            repository.update(index, currentModelCustom)
        }
    }

    fun selectModifiedOrCreate(index: Int?) {
        this.modifiedIndex = index
        currentModelCustom = if (index != null) {
            repository.getSettingModel(index)
        } else {
            CustomApiSettingModel()
        }
    }

}
