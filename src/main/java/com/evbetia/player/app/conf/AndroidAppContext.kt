/*
 * Supplies the Android side of the app-wide context: settings, stores, logger, timeouts, server
 * URLs, and helpers for notifications, toasts and posting to the UI thread. init creates the
 * single instance, registers it with AppContext and runs start. start configures logging and video
 * modes from the settings and tracks the ViewerActivity that is currently started. instance throws
 * until init has run. Most services are created lazily on first access. initScreenServices starts
 * the screen services on its first call only, however often it is called.
 */
package com.evbetia.player.app.conf

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.WindowManager
import android.widget.Toast
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.conf.hdmi.AndroidHdmiStateProvider
import com.evbetia.player.app.log.AppLogger
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.log.MessageDisplay
import com.evbetia.player.app.report.AppReportManager
import com.evbetia.player.app.serialevents.SerialEventsManager
import com.evbetia.player.app.service.content.AppContentService
import com.evbetia.player.app.service.events.AblyClient
import com.evbetia.player.app.service.events.ServerEventService
import com.evbetia.player.app.service.sound.ISoundService
import com.evbetia.player.app.service.user.UserService
import com.evbetia.player.app.services.sound.SoundServiceMediaPlayer
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient
import com.evbetia.player.app.services.webserver.WebServerParams
import com.evbetia.player.app.status.PlayerStatus
import com.evbetia.player.app.status.hdmi.HdmiStatus
import com.evbetia.player.app.store.AndroidPropertyStore
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.app.store.SharedStore
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore
import com.evbetia.player.platform.impl.ui.view.video.VideoLoopMode
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode
import com.evbetia.player.util.AndroidUtil
import com.powerportalz.android.player.R
import org.koin.java.KoinJavaComponent
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app context of the Android app, one per process, created by [init] when the app starts.
 * Settings live in the preferences file of the settings screen; the player, user profile and
 * runtime state have their own files.
 */
class AndroidAppContext private constructor(private val application: Application) : AppContextBase(), IAndroidAppContext {

    /**
     * Backed by the preferences file of the settings screen, so values stored there are read here.
     */
    private val settings = AndroidPropertyStore(application, getSharedPreferencesName(application))
    /**
     * A single logger instance, returned by the logger property and configured in start.
     */
    private val appLogger = AppLogger()
    /**
     * Bound to the main looper, so every runOnUIThread action runs on the main thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Guards initScreenServices, so its services start at most once even when it is called from
     * several threads.
     */
    private val screenServicesStarted = AtomicBoolean(false)
    /**
     * Example: "com.evbetia.player" loses "com." and then ".player", giving "evbetia", which
     * equals BRAND. Any other result passes true as the third EnvConf argument.
     */
    private val playerBrand = application.packageName.removePrefix("com.").replace(".android.player", "").replace(".player", "")

    /**
     * Volatile, so a read from any thread sees the latest value written by the lifecycle
     * callbacks.
     */
    @Volatile
    private var player: Activity? = null
    /**
     * Only the value before start runs; updateVideoTransitionMode never leaves this field at AUTO.
     */
    @Volatile
    private var transitionMode = VideoTransitionMode.AUTO
    /**
     * Only the value before start runs; updateVideoLoopMode turns AUTO into LOOPING.
     */
    @Volatile
    private var loopMode = VideoLoopMode.AUTO

    override val logger: ILogger get() = appLogger
    override val sharedStore: SharedStore by lazy { SharedStore(application) }
    override val envConf: EnvConf by lazy {
        val debuggable = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Built on first access. debuggable comes from the application's debuggable flag and the
        // profile from the stored server configuration.
        EnvConf(settings, debuggable, playerBrand != BRAND, EnvProfileConf(settings.getString(PREF_SERVER_CONFIGURATION)))
    }
    /**
     * The player's own properties live in a separate file, next to the settings file.
     */
    override val playerStore: IPropertyStore by lazy { AndroidPropertyStore(application, application.packageName + "_player") }
    override val playerInfo: PlayerInfo by lazy { PlayerInfo(playerStore, settings, sharedStore, playerBrand) }
    /**
     * A missing or blank cache location falls back to the app's files directory, through
     * getCacheDirectory.
     */
    override val cacheManager: IContentCacheManager by lazy { ContentCacheManager(getCacheDirectory(settings.getString(PREF_CACHE_LOCATION))) }
    override val playerStatus: PlayerStatus by lazy { PlayerStatus() }
    override val playClock: PlayClock by lazy { PlayClock(settings, appLogger) }
    override val remoteEventPropertiesStore: RemoteEventPropertiesStore by lazy { RemoteEventPropertiesStore() }
    override val soundService: ISoundService? by lazy { SoundServiceMediaPlayer() }
    /**
     * This app provides no offline support object.
     */
    override val offlineSupport: OfflineSupport? get() = null

    /**
     * A missing, blank or non-numeric setting gives 60000 ms. Example: " 30000 " is trimmed to
     * "30000" and gives 30000.
     */
    override val screenUpdateInterval: Int
        get() = settings.getString(PREF_SYNC_FREQUENCY)?.trim()?.toIntOrNull() ?: DEFAULT_UPDATE_INTERVAL_MS
    override val isUpdateConnectivityEnabled: Boolean
        get() = sharedStore.connectivityTimespan.isActive()
    override val connectionTimeout: Int get() = CONNECTION_TIMEOUT_MS
    override val readTimeout: Int get() = READ_TIMEOUT_MS
    override val userAgentString: String by lazy {
        "${application.packageName}/${AndroidUtil.getApplicationVersion(application)} (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }
    /**
     * When getServerUrl yields null, isReportingEnabled is false.
     */
    override val mediaReportUrl: String? get() = getServerUrl("PlayerBackend/report/media")
    override val reportInterval: Int get() = REPORT_INTERVAL_MS
    override val isReportingEnabled: Boolean get() = mediaReportUrl != null
    override val storageDirectory: File get() = application.filesDir

    override val appRuntimeProperties: AppRuntimeProperties by lazy { AppRuntimeProperties(this) }
    override val applicationServices: ApplicationServices by lazy { ApplicationServices() }
    /**
     * Looked up in Koin on every access rather than cached, so Koin must already be started;
     * App.onCreate starts it right after init.
     */
    override val userService: UserService get() = KoinJavaComponent.get(UserService::class.java)
    override val userProfileProperties: UserProfileProperties by lazy {
        UserProfileProperties(AndroidPropertyStore(application, application.packageName + "_userprofile"))
    }
    override val videoTransitionMode: VideoTransitionMode get() = transitionMode
    override val videoLoopMode: VideoLoopMode get() = loopMode
    override val currentPlayer: Activity? get() = player

    override fun getContext(): Context = application

    override fun createMessageDisplay(context: Context, owner: Any): MessageDisplay<Context> =
        MessageDisplay(context, owner, appLogger)

    override fun createAppContentService(): AppContentService = AppContentService(this)

    override fun initScreenServices() {
        // compareAndSet lets only the first caller through. Later calls return at once, even while
        // the first caller is still starting services.
        if (screenServicesStarted.compareAndSet(false, true)) {
            playClock.enable(sharedStore.isClockSyncMode)
            // events pushed to the player's channel, and lines of the USB serial device; no app end
            // stops them, they run as long as the process
            if (envConf.profileConf.envProfile.profileId != null) {
                // Runs only when the environment profile has an id. It subscribes to this player's
                // id before the service starts.
                ServerEventService(AblyClient(this)).apply { subscribeEvents(playerInfo.playerId); start() }
            }
            SerialEventsManager.getInstance(application).tryToListenDevice()
            KoinJavaComponent.get<AppReportManager>(AppReportManager::class.java).init(this)
            // The provider is registered before it is handed to HdmiStatus.
            HdmiStatus.setHdmiStateProvider(AndroidHdmiStateProvider(application).apply { register() })
            if (sharedStore.prefWebServerEnabled) {
                // the server the settings screen switched on, with its port and TLS settings
                KoinJavaComponent.get<IEvbetiaWebServerServiceClient>(IEvbetiaWebServerServiceClient::class.java)
                    .startWebServerService(application, WebServerParams(sharedStore.prefWebServerPort).apply {
                        // The TLS flag and keystore password are read from settings keys named by
                        // string resources; TLS is off when no flag is stored.
                        useTls = settings.getBoolean(application.getString(R.string.pref_web_server_use_tls_key), false)
                        keystorePassword = settings.getString(application.getString(R.string.pref_web_server_tls_keystore_password_key))
                    })
            }
        }
    }

    override fun printMemoryInfo(sb: StringBuilder) {
        val runtime = Runtime.getRuntime()
        val info = ActivityManager.MemoryInfo()
        (application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        // Integer division rounds each value down to whole megabytes. Example output: "Memory: app
        // 40 of 256 MB, system available 900 of 2048 MB".
        sb.append("Memory: app ").append((runtime.totalMemory() - runtime.freeMemory()) / MB)
            .append(" of ").append(runtime.maxMemory() / MB).append(" MB")
            .append(", system available ").append(info.availMem / MB)
            .append(" of ").append(info.totalMem / MB).append(" MB")
        if (info.lowMemory) {
            sb.append(" (low!)")
        }
    }

    override fun displaySystemMessage(tag: Any?, msg: String, argb: Int) {
        // A null tag falls back to this context. The whole text takes the given color, and the
        // toast is posted to the main thread, so any thread may call this.
        appLogger.info(tag ?: this, "system message: $msg")
        val text = SpannableString(msg)
        text.setSpan(ForegroundColorSpan(argb), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        runOnUIThread { Toast.makeText(application, text, Toast.LENGTH_LONG).show() }
    }

    override fun reportUnexpectedError(tag: Any?, msg: String, error: Throwable?) {
        appLogger.error(tag ?: this, msg, error)
        appLogger.forceFlush()
    }

    override fun runOnUIThread(action: Runnable) {
        // Always posted, so the action runs later even when the caller is already on the main
        // thread.
        uiHandler.post(action)
    }

    override fun runOnUIThread(action: Runnable, millis: Int) {
        // The delay counts from the moment of the call.
        uiHandler.postDelayed(action, millis.toLong())
    }

    override fun enableLogRecording(enable: Boolean, persist: Boolean) {
        appLogger.info(this, "log recording " + if (enable) "on" else "off")
        appLogger.setRecording(enable)
        // With persist the choice is stored, and start applies it again at the next launch;
        // without it, the change lasts only for this process.
        if (persist) {
            settings.putBoolean(PREF_RECORD_LOGS, enable)
        }
    }

    /**
     * Only logs, and stores the flag when persist is set; nothing in this class reads the flag
     * back.
     */
    override fun enableManageConsole(enable: Boolean, persist: Boolean) {
        appLogger.info(this, "manage console " + if (enable) "on" else "off")
        if (persist) {
            settings.putBoolean(PREF_MANAGE_CONSOLE, enable)
        }
    }

    /**
     * Like enableManageConsole: logs, and stores the flag only when persist is set.
     */
    override fun enableRestartKeepAlive(enable: Boolean, persist: Boolean) {
        appLogger.info(this, "restart keep-alive " + if (enable) "on" else "off")
        if (persist) {
            settings.putBoolean(PREF_RESTART_KEEP_ALIVE, enable)
        }
    }

    /**
     * The setting is stored first; ViewerActivity reads it on every resume. A player that is
     * started right now gets the window flag at once, on its own UI thread. With no started
     * player, only the stored setting changes.
     */
    override fun keepScreenOn(keepOn: Boolean) {
        settings.putBoolean(PREF_KEEP_SCREEN_ON, keepOn)
        val activity = player ?: return
        activity.runOnUiThread {
            if (keepOn) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    override fun updateVideoTransitionMode() {
        // A missing value counts as AUTO. A stored name that matches no constant makes valueOf
        // throw.
        val mode = settings.getString(PREF_VIDEO_TRANSITIONS_MODE)?.let { VideoTransitionMode.valueOf(it) } ?: VideoTransitionMode.AUTO
        // An explicit mode is kept as it is; AUTO is resolved by the device, so the field never
        // ends up AUTO.
        transitionMode = when {
            mode != VideoTransitionMode.AUTO -> mode
            // low-memory devices show video without animated transitions
            (application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice -> VideoTransitionMode.OFF
            else -> VideoTransitionMode.FADE
        }
    }

    override fun updateVideoLoopMode() {
        val mode = settings.getString(PREF_VIDEO_LOOP_MODE)?.let { VideoLoopMode.valueOf(it) } ?: VideoLoopMode.AUTO
        // AUTO means LOOPING; an explicit mode is kept.
        loopMode = if (mode == VideoLoopMode.AUTO) VideoLoopMode.LOOPING else mode
    }

    /**
     * Example: a null, empty or blank location gives filesDir/content, and a location L gives
     * L/content.
     */
    override fun getCacheDirectory(location: String?): File =
        File(if (location.isNullOrBlank()) application.filesDir else File(location), "content")

    /**
     * The tag and id together identify the notification, so a later call with the same pair
     * replaces it.
     */
    override fun displayNotification(tag: String?, id: Int, iconRes: Int, title: String, text: String, alert: Boolean) {
        (application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(tag, id, buildNotification(application, iconRes, title, text, alert))
    }

    /**
     * Runs once, from init. The logger's debug and recording flags come from settings stored by
     * earlier launches.
     */
    private fun start() {
        appLogger.setDebug(settings.getBoolean(PREF_LOG_DEBUG, false))
        appLogger.updateFromContext(this)
        appLogger.setRecording(settings.getBoolean(PREF_RECORD_LOGS, false))
        updateVideoTransitionMode()
        updateVideoLoopMode()
        // Only started ViewerActivity instances are tracked, so currentPlayer is null while the
        // player is stopped.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (activity is ViewerActivity) {
                    player = activity
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Compared by identity, so stopping one viewer does not clear another viewer that
                // has already started.
                if (player === activity) {
                    player = null
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private const val BRAND = "evbetia"
        private const val NOTIFICATION_CHANNEL = "player"
        private const val MB = 1024 * 1024

        private const val PREF_SERVER_CONFIGURATION = "serverConfiguration"
        private const val PREF_CACHE_LOCATION = "cacheLocation"
        /** Screen update interval in ms. */
        private const val PREF_SYNC_FREQUENCY = "syncFrequency"
        private const val PREF_LOG_DEBUG = "logDebug"
        private const val PREF_RECORD_LOGS = "recordLogsEnabled"
        private const val PREF_MANAGE_CONSOLE = "manageConsoleEnable"
        private const val PREF_RESTART_KEEP_ALIVE = "restartKeepAlive"
        private const val PREF_KEEP_SCREEN_ON = "keepScreenOn"
        private const val PREF_VIDEO_TRANSITIONS_MODE = "videoTransitionsMode"
        private const val PREF_VIDEO_LOOP_MODE = "videoLoopMode"

        /**
         * Used when the sync frequency setting is missing or not a number: 60000 ms.
         */
        private const val DEFAULT_UPDATE_INTERVAL_MS = 60 * 1000
        /**
         * Reports are due every 5 minutes, which is 300000 ms.
         */
        private const val REPORT_INTERVAL_MS = 5 * 60 * 1000
        private const val CONNECTION_TIMEOUT_MS = 15 * 1000
        private const val READ_TIMEOUT_MS = 30 * 1000

        /**
         * Set only by init; instance throws while it is still null.
         */
        private var current: AndroidAppContext? = null

        @JvmStatic
        val instance: IAndroidAppContext
            get() = current ?: throw IllegalStateException("the app context is created in App.onCreate")

        /**
         * Creates the context and makes it the app's singleton (also of AppContext).
         */
        @JvmStatic
        fun init(application: Application): IAndroidAppContext {
            val appContext = AndroidAppContext(application)
            // Both singletons are set before start runs, so start and the code it calls can
            // already reach the context through instance or AppContext.
            current = appContext
            AppContext.setInstance(appContext)
            appContext.start()
            return appContext
        }

        /**
         * The preferences file of the settings screen.
         */
        @JvmStatic
        fun getSharedPreferencesName(context: Context): String = context.packageName + "_preferences"

        @JvmStatic
        fun isSdk26Plus(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        /**
         * An alert notification is dismissed by a tap; the others stay (as for a foreground service).
         */
        @JvmStatic
        fun buildNotification(context: Context, iconRes: Int, title: String, text: String, alert: Boolean): Notification {
            // From API 26 a notification needs a channel. Creating a channel whose id already
            // exists adds no second channel, so this runs on every call.
            val builder = if (isSdk26Plus()) {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(NOTIFICATION_CHANNEL, context.applicationInfo.loadLabel(context.packageManager), NotificationManager.IMPORTANCE_LOW)
                )
                Notification.Builder(context, NOTIFICATION_CHANNEL)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }
            return builder.setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(alert)
                .setOngoing(!alert)
                .build()
        }

        /**
         * Starts the service in the foreground from API 26 when useForeground is set.
         */
        @JvmStatic
        fun startService(context: Context, intent: Intent, useForeground: Boolean) {
            // Below API 26 a plain start is used even when useForeground is set. On 26 and later,
            // a service started this way must call startForeground soon after it starts.
            if (useForeground && isSdk26Plus()) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
