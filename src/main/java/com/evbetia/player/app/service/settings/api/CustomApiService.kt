/*
 * Runs one CustomApiRequester per configured API setting and exposes their latest results as
 * children of a ValueTree, keyed by property key. start first restores saved results from the
 * content cache into propertiesMap and the tree, then starts the requesters. Each new result
 * updates the map and the tree under the write lock and saves the whole map as JSON under one
 * cache key. stop halts the requesters and empties the tree but keeps propertiesMap and the cache,
 * so the next start restores the saved values.
 */
package com.evbetia.player.app.service.settings.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IContentCacheManager
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository
import com.evbetia.player.model.script.ValueTree
import java.lang.reflect.Type
import org.apache.commons.lang3.StringUtils

class CustomApiService(private val settingsRepository: CustomApiSettingsRepository, private val cacheManager: IContentCacheManager) : ICustomApiService {

    private val requestTasks = ArrayList<CustomApiRequester>()
    private val logger: ILogger = AppContext.logger()
    private val customApiProps = ValueTree()
    private var propertiesMap: MutableMap<String, JsonObject> = hashMapOf()
    private val gson = Gson()

    companion object {
        private val TAG: Class<*> = CustomApiService::class.java
        private const val CUSTOM_API_PROPERTY_VALUE_KEY = "CUSTOM_API_PROERTY_VALUE_KEY"
    }


    override fun getValueTree(): ValueTree {
        customApiProps.setSuppressErrors(true)
        return customApiProps
    }

    override fun start() {
        readFromCache()
        val list = settingsRepository.apiSettingsListModel.settingsList
        if (list.isEmpty()) {
            logger.info(TAG, "start. No custom api settings found")
        } else {
            logger.info(TAG, "start")
            registerWatchers(list)
        }
    }

    private fun registerWatchers(list: List<CustomApiSettingModel>) {
        for (customApiSettingModel in list) {
            val customApiRequester = CustomApiRequester(customApiSettingModel) { propertyKey, result -> onPropertyChanged(propertyKey, result) }
            requestTasks.add(customApiRequester)
            customApiRequester.start()
        }
    }

    private fun readFromCache() {
        val cachedString: String? = cacheManager.getCachedString(CUSTOM_API_PROPERTY_VALUE_KEY)
        // isNoneBlank is false for null, empty or whitespace-only text, so a missing cache entry
        // leaves the map and the tree untouched.
        if (StringUtils.isNoneBlank(cachedString)) {
            try {
                val targetType: Type = object : TypeToken<Map<String?, JsonObject?>?>() {}.type
                // Replaces propertiesMap as a whole; if the JSON is malformed, the exception is
                // caught below and only logged, and the earlier map stays.
                propertiesMap = gson.fromJson<MutableMap<String, JsonObject>>(cachedString, targetType)
                customApiProps.lockWrite()
                try {
                    for((key, value) in propertiesMap){
                        customApiProps.createChild(key).setJson(value)
                    }
                } finally {
                    customApiProps.unlockWrite()
                    customApiProps.commitChanges()
                }
            } catch (e: Exception) {
                logger.error(TAG, "Can't read cached string ", e)
            }
        }
    }


    /**
     * Called from the requester callbacks; results whose property key is null are dropped here.
     */
    private fun onPropertyChanged(propertyKey: String?, result: JsonObject?) {
        if (propertyKey != null && result != null) {
            customApiProps.lockWrite()
            try {
                // The map is updated before the tree, so the cache written in finally still
                // includes this result if setJson fails.
                propertiesMap[propertyKey] = result
                customApiProps.createChild(propertyKey).setJson(result, true)
            } finally {
                customApiProps.unlockWrite()
                customApiProps.commitChanges()
                saveToCache()
            }
        }
    }

    private fun saveToCache() {
        cacheManager.store(CUSTOM_API_PROPERTY_VALUE_KEY, gson.toJson(propertiesMap))
    }

    override fun stop() {
        logger.info(TAG, "stop")
        for (requestTask in requestTasks) {
            requestTask.stop()
        }
        // Stopped requesters can't be restarted, so the list is cleared and the next start builds
        // new ones.
        requestTasks.clear()
        customApiProps.removeChildren()
    }
}
