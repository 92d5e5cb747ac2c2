package com.evbetia.player.app.conf

import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.sound.ISoundService
import com.evbetia.player.app.status.PlayerStatus
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.app.store.SharedStore
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore
import java.io.File

/**
 * Context handed to models, services and workers: settings, stores, server URLs, logging and
 * the UI thread.
 */
interface IAppContext {
    val logger: ILogger
    val sharedStore: SharedStore
    val envConf: EnvConf
    val playerInfo: PlayerInfo
    val cacheManager: IContentCacheManager
    val playerStatus: PlayerStatus
    val playClock: PlayClock
    val playerStore: IPropertyStore
    val remoteEventPropertiesStore: RemoteEventPropertiesStore
    val soundService: ISoundService?

    /** null: offline support is not available in this product version */
    val offlineSupport: OfflineSupport?

    /** Screen playlist update interval in ms. */
    val screenUpdateInterval: Int

    /** false outside the connectivity window of the settings */
    val isUpdateConnectivityEnabled: Boolean

    /** HTTP timeouts in ms */
    val connectionTimeout: Int
    val readTimeout: Int
    val userAgentString: String

    val mediaReportUrl: String?

    /** Report upload interval in ms. */
    val reportInterval: Int
    val isReportingEnabled: Boolean

    /** Folder for the app's own files, such as reports. */
    val storageDirectory: File

    fun printMemoryInfo(sb: StringBuilder)

    /** Server URL of a path, null when no server is set. */
    fun getServerUrl(path: String): String?

    fun getScreenPlaylistUrl(screenKey: String): String?

    fun getPlayerConfUrl(confKey: String): String?

    /** The text with credentials and query strings of URLs masked, for display on screen. */
    fun getSafeMessage(text: String?): String?

    /** Shows a message over any screen, in the given colour. */
    fun displaySystemMessage(tag: Any?, msg: String, argb: Int)

    fun reportUnexpectedError(tag: Any?, msg: String, error: Throwable?)

    fun runOnUIThread(action: Runnable)

    fun runOnUIThread(action: Runnable, millis: Int)

    /** Copies the log to files; persist keeps the choice for the next start. */
    fun enableLogRecording(enable: Boolean, persist: Boolean)
}
