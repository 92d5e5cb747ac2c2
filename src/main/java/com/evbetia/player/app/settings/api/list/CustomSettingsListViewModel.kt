/*
 * Exposes the repository's settings list model as LiveData and applies deletions, re-reading the
 * model from the repository afterwards.
 */
package com.evbetia.player.app.settings.api.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsListModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository

class CustomSettingsListViewModel(
    private val apiSettingsRepository: CustomApiSettingsRepository
) : ViewModel() {

    val settingsList: MutableLiveData<CustomApiSettingsListModel> =
        MutableLiveData(apiSettingsRepository.apiSettingsListModel)

    fun delete(position: Int) {
        apiSettingsRepository.deleteSettingsApi(position)
        // postValue delivers on the main thread later, so observers see the change after this call
        // returns.
        settingsList.postValue(apiSettingsRepository.apiSettingsListModel)
    }
}
