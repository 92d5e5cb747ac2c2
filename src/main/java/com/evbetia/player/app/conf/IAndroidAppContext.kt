package com.evbetia.player.app.conf

import android.app.Activity
import android.content.Context
import com.evbetia.player.app.log.MessageDisplay
import com.evbetia.player.app.service.content.AppContentService
import com.evbetia.player.app.service.user.UserService
import com.evbetia.player.app.store.AndroidPropertyStore
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.platform.impl.ui.view.video.VideoLoopMode
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode
import java.io.File

/**
 * Android side of the app context.
 */
interface IAndroidAppContext : IAppContext, IDependenciesProvider {

    val appRuntimeProperties: AppRuntimeProperties
    val applicationServices: ApplicationServices
    val userService: UserService

    /** Effective modes: AUTO of the settings resolved for the device. */
    val videoTransitionMode: VideoTransitionMode
    val videoLoopMode: VideoLoopMode

    /** The player (viewer) activity while it is shown, else null. */
    val currentPlayer: Activity?

    fun getContext(): Context

    fun createMessageDisplay(context: Context, owner: Any): MessageDisplay<Context>

    /** Starts the services of the player screen; called by the entry screen, repeated calls do nothing. */
    fun initScreenServices()

    fun createAppContentService(): AppContentService

    fun enableManageConsole(enable: Boolean, persist: Boolean)

    /** Re-reads the preference "videoTransitionsMode". */
    fun updateVideoTransitionMode()

    /** Re-reads the preference "videoLoopMode". */
    fun updateVideoLoopMode()

    fun enableRestartKeepAlive(enable: Boolean, persist: Boolean)

    /** Applies the screen-on setting to the player window. */
    fun keepScreenOn(keepOn: Boolean)

    /** Content cache folder for a "cacheLocation" value: a storage folder, or blank for internal storage. */
    fun getCacheDirectory(location: String?): File

    fun displayNotification(tag: String?, id: Int, iconRes: Int, title: String, text: String, alert: Boolean)

    companion object {
        /**
         * Store for state that outlives the process, such as restart flags.
         */
        @JvmStatic
        fun getRuntimeStore(ctx: IAndroidAppContext): IPropertyStore =
            AndroidPropertyStore(ctx.getContext(), ctx.getContext().packageName + "_runtime")
    }
}
