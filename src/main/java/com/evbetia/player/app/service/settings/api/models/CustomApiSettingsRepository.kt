/*
 * Keeps the API settings list in memory and persists it as a single JSON string under one
 * property-store key. The list is read once at construction. Each add, update or delete edits it
 * in place and then rewrites the whole JSON, so list positions act as the keys callers pass.
 */
package com.evbetia.player.app.service.settings.api.models

import com.google.gson.Gson
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.store.IPropertyStore

class CustomApiSettingsRepository(private val propertyStore: IPropertyStore) {

    private val gson = Gson()
    private val logger = AppContext.logger()

    /**
     * Assigned only in init; later changes mutate its list rather than replacing the object.
     */
    val apiSettingsListModel: CustomApiSettingsListModel

    companion object {
        val ApiIntegrationSettingsListKey = "ApiIntegrationSettingsList"
    }

    init {
        apiSettingsListModel = this.getSettingsListModel()
    }

    private fun getSettingsListModel() : CustomApiSettingsListModel{

        val currentSettings =
            propertyStore.getString(ApiIntegrationSettingsListKey)

        var settingsListModel = CustomApiSettingsListModel()
        // With nothing stored yet, an empty list is used and nothing is written until the first
        // save.
        if (currentSettings != null) {
            settingsListModel = gson.fromJson(currentSettings, CustomApiSettingsListModel::class.java)
            // Settings hold request headers and bodies, which may carry credentials
            logger.info(
                CustomApiSettingsRepository::class.java.simpleName,
                "Reading api settings"
            )
        }
        return settingsListModel
    }

    fun getSettingModel (apiSettingsKey: Int) : CustomApiSettingModel{
         // The key is a list position; an out-of-range value throws IndexOutOfBoundsException.
         return apiSettingsListModel.settingsList[apiSettingsKey]
    }

    fun deleteSettingsApi (dataIndex : Int) {
        // Removal shifts later entries down by one, so indices that callers hold for them change.
        apiSettingsListModel.settingsList.removeAt(dataIndex)
        this.save()
    }

    fun add(customApiSettingsModel: CustomApiSettingModel){
        apiSettingsListModel.settingsList.add(customApiSettingsModel)
        this.save()
    }

    fun update(index: Int, modelCustom: CustomApiSettingModel) {
        apiSettingsListModel.settingsList[index] = modelCustom
        this.save()
    }

    private fun save(){
        // Serializes the entire list, so each save fully overwrites the stored value.
        val settings = gson.toJson(apiSettingsListModel)
        logger.info(
            CustomApiSettingsRepository::class.java.simpleName,
            "Saving api settings"
        )
        propertyStore.putString(
            ApiIntegrationSettingsListKey,
            settings
        )
    }
}
