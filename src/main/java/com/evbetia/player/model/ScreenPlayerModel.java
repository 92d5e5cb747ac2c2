/*
 * Keeps one screen's playlist data current and coordinates its download and preload. The inner
 * ScreenUpdateHandler fetches the screen JSON from the network, or from the cache on a round
 * started from cache, and passes it through onLoadSuccess to onScreenDataLoadComplete. That method
 * parses the JSON with SCREEN_GSON, merges the new ScreenModel with the current one and starts
 * preload and init. When elements are still loading, a wait thread polls progress, may start
 * partial play once a start slide is ready, waits for the sync clock, and then calls
 * dispatchLoadComplete, which switches the screen in a UI-dispatched task. playlistWaitSync guards
 * the cycle state shared by the update thread, the wait threads and UI tasks (loadContent,
 * loadingScreen, isLoadingElements, playlistWaitThread), and endLoading resets it. The class also
 * downloads and applies a player configuration named by the screen.
 */
package com.evbetia.player.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.AppContextBase;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.conf.PlayerConfiguration;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.service.settings.api.CustomApiService;
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.status.download.DownloadState;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.collection.ModelList;
import com.evbetia.player.model.collection.ModelMap;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.model.item.GsonPlaylistItemAdapter;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.propstore.ClicksPropService;
import com.evbetia.player.model.propstore.ScreenPropService;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandlerLoader;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.UpdateHandlerBase;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.update.validators.JsonValueHttpResponseValidator;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Cleanable;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.koin.java.KoinJavaComponent;

/**
 * screen playlists container and loader for top level context
 * coordinates playlist download and UI preload processes
 *
 */
public class ScreenPlayerModel extends ModelList<ScreenPlayerModel>
{
	/**
	 * Names of the two background threads this model starts: the playlist-ready poller and the
	 * failed-download retry poller.
	 */
	private static final String THREAD_NAME_SCR_WAIT = "ScreenModelWait";
	private static final String THREAD_NAME_SCR_RETRY_WAIT = "ScreenModelRetryWait";
	/**
	 * Polling period in milliseconds, passed to Thread.sleep. The retry loop, non-first-load
	 * readiness polling and the clock wait all use it.
	 */
	private static final long BACKGROUND_POLL_INTERVAL = 5000;

	/**
	 * Placeholder that transformText replaces with this screen's key.
	 */
	private static final String SCREEN_KEY_TEMPLATE = "${runtime.screenKey}";

	/** 
	 * native screen data
	 */
	private ScreenModel screen = new ScreenModel();

	/** 
	 * newly loaded screen data
	 */
	private ScreenModel loadingScreen = null;

	/** 
	 * newly loaded screen content
	 */
	private String loadContent = null;

	/**
	 * old loaded screen content for differentiation
	 */
	private String oldLoadContent = null;

	/**
	 * Loading entries the progress UI shows. The field is replaced as a whole and never mutated:
	 * dispatchLoadProgress assigns a fresh list and createLoadInfo a singleton list. endLoading
	 * sets it to null, and getLoadingElementList then returns an empty list.
	 */
	private volatile List<ModelLoadInfo> loadingElementsList;

	/**
	 * at least one loading element is yet uncomplete
	 */
	private volatile boolean isLoadingElements = false;

	/**
	 * Cache entry names are this prefix plus the screen key.
	 */
	public static final String CACHE_NAME_PREFIX = "screen.";

	/**
	 * very first playlist load after screen launch
	 */
	private volatile boolean isFirstLoad = true;

	/**
	 * Lets only one progress refresh task be pending at a time. dispatchLoadProgress sets it, and
	 * the task's clean() clears it, or it is cleared at once when the list has not changed.
	 */
	private volatile boolean isUpdatingProgress = false;

	/**
	 * Set from the constructor argument and cleared by restoreOfflineFirstRound. While it is set,
	 * progress display and cache directory cleanup are skipped and isHideLoading returns true.
	 */
	private volatile boolean firstRoundFromCache = false;

	private volatile boolean startFromCache = false;

	/**
	 * Set by playlistReadyWait once a start item is loaded and allowed to play. From then on the
	 * loading UI is hidden and progress refreshes stop.
	 */
	private volatile boolean partialPlayReady = false;
	/**
	 * Start items preloaded ahead of the rest when start-on-slide-ready applies. Non-null means
	 * the full screen preload and init were deferred to playlistReadyWait. endLoading resets it.
	 */
	private volatile List<PlaylistItem<?>> partialStartItems;

	/**
	 * Start time of the current download in milliseconds. While it is not positive,
	 * updateDownloadStatus does nothing.
	 */
	private long downloadStart = -1;

	/**
	 * Start time of the retry pass, or -1 when no retry thread is running.
	 */
	private long retryStart = -1;
	private final FontManager fontManager = new FontManager();
	private final Map<String, ValueTree> contentParameters = new HashMap<>();
	/**
	 * Registered as a child model in the constructor.
	 */
	private final ModelMap<String> sharedModels = new ModelMap<>();
	/**
	 * Resolved from Koin the first time getValue() is called.
	 */
	private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

	private final String screenKey;
    private final int displayWidth;
	private final int displayHeight;
    private final ScreenPropService screenPropService;
    private final CustomApiService customApiService;
    private final ClicksPropService clickService;
    private final ContentChangeDispatcher contentChangeDispatcher;
    private final ScreenLoadContext screenLoadContext = new ScreenLoadContext();

    public static Gson SCREEN_GSON;
    static {
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(PlaylistItem.class, new GsonPlaylistItemAdapter());
        SCREEN_GSON = builder.create();
    }

	public ScreenPlayerModel(IAppContext context, String screenKey, int width, int height, boolean firstRound)
    {
        super(context);
        this.screenKey = screenKey;
        this.displayWidth = width;
        this.displayHeight = height;
		firstRoundFromCache = firstRound;
		addModels(sharedModels);
	    addScreenProperties(context, screenKey);
		SharedStore sharedStore = context.getSharedStore();
	    String paramName = sharedStore.getContentParamsName();
	    String paramKey = sharedStore.getContentParamsKey();
		screenPropService = new ScreenPropService(context, screenKey, paramName, paramKey, contentParameters);
		CustomApiSettingsRepository apiSettingsRepository =
				new CustomApiSettingsRepository(context.getEnvConf().getPreferences());
		customApiService = new CustomApiService(apiSettingsRepository, context.getCacheManager());
		contentParameters.put("@customapi", customApiService.getValueTree());
		customApiService.start();
		clickService = new ClicksPropService(context, screenKey, contentParameters);
	    contentChangeDispatcher = new ContentChangeDispatcher(this);
        startFromCache = context.getSharedStore().isStartFromCache();
        // On a first round or a start from cache, loadData serves the cached screen instead of
        // asking the server. restoreOfflineFirstRound switches this back after the first round.
        if (firstRoundFromCache || startFromCache) {
            screenLoadContext.setOfflineIfCacheAvailable(true);
            if (isLogDebug()) {
                logDebug("setting offline cache mode for first round");
            }
        }

        setupUpdateHandler(context);
    }

    public AppContextBase.LoadContext getLoadContext() {
        return screenLoadContext;
    }

    /**
     * Offline mode sets the interval to 0. The test flags are checked afterwards, so they override
     * offline mode too: offline with TEST_FORCE_UPDATE_SCREEN still gets
     * TEST_FORCE_UPDATE_INTERVAL.
     */
    private void setupUpdateHandler(IAppContext context) {
        int updateInterval = context.getScreenUpdateInterval();
        SharedStore sharedStore = context.getSharedStore();
        if (sharedStore.isWorkingOffline()) {
            updateInterval = 0;
        }
        IUpdateHandler updateHandler = new ScreenUpdateHandler();
        if (AppContext.TEST_FORCE_RELOAD_SCREEN || AppContext.TEST_FORCE_UPDATE_SCREEN) {
            updateInterval = AppContext.TEST_FORCE_UPDATE_INTERVAL;
        }
        updateHandler.setUpdateInterval(updateInterval);
        setUpdateHandler(updateHandler);
    }

    // exposes screen identity to content as "@screen" parameters
    private void addScreenProperties(IAppContext context, String screenKey) {
        ValueTree screenNode = new ValueTree();
        // "key" and "screenKey" carry the same value, so content can use either name.
        screenNode.createChild("key").setValue(screenKey);
        screenNode.createChild("screenKey").setValue(screenKey);
        screenNode.createChild("playerId").setValue(context.getPlayerInfo().getPlayerId());
        contentParameters.put("@screen", screenNode);
    }

	/**
	 * The flag is volatile because loadData reads it on the update thread while wait threads clear
	 * it through restoreOfflineFirstRound. The private setter is still reachable from the
	 * enclosing class.
	 */
	static class ScreenLoadContext implements AppContextBase.LoadContext {
        // configure LoadContext for ScreenPlayerModel
        private volatile boolean isOfflineIfCacheAvailable;

        @Override
        public boolean isOfflineIfCacheAvailable() {
            return isOfflineIfCacheAvailable;
        }

        private void setOfflineIfCacheAvailable(boolean mode) {
            this.isOfflineIfCacheAvailable = mode;
      }
    }
    /**
     * Polls this screen's playlist URL and caches the response as "screen." plus the key.
     * Responses are checked by a validator built from the field names playlists and screenKey and
     * this screen's key.
     */
    public class ScreenUpdateHandler extends HttpUpdateHandler<ScreenPlayerModel> {

		public ScreenUpdateHandler() {
			super(ScreenPlayerModel.this, ScreenPlayerModel.this.appContext.getScreenPlaylistUrl(screenKey), CACHE_NAME_PREFIX + screenKey);
            setResponseValidator(new JsonValueHttpResponseValidator("playlists", "screenKey", screenKey));
		}

		/**
		 * Makes the connectivity-window skip message log once per run of consecutive skips.
		 * performUpdate resets it when an update goes ahead.
		 */
		volatile boolean updateSkipLogged = false;

        /**
         * compareAndSet lets the embedded offline playlist import run at most once per handler,
         * even when performUpdate runs again.
         */
        private final AtomicBoolean offlinePlaylistGenerated = new AtomicBoolean(false);

		@Override
		protected void startUpdate(boolean immediate, boolean force, int delay) {
			if (isLogDebug()) {
				logDebug("startUpdate");
			}

			if (!immediate) {
			    // wait for next period, then update interval is starting in superclass
                int updateInterval = getUpdateInterval();
			    int sleep = updateInterval;
				SharedStore sharedStore = getAppContext().getSharedStore();
				if (sharedStore.isScreenSyncRandomStart()) {
					sleep = (int)(updateInterval * (1.0 + Math.random()));
					if (isLogDebug()) {
						logDebug("using random next sync delay "+sleep+" then interval "+updateInterval);
					}
				} else {
				    if (isLogDebug()) {
						logDebug("using interval "+updateInterval+" next sync delay "+sleep);
					}
				}
				if (force) {
				    super.startUpdate(true, true, 10);
				}
				if (isLogDebug()) {
					// Logs the first expected update at now plus sleep, then four more spaced one
					// interval apart.
					FastDateFormat tf = FastDateFormat.getInstance("HH:mm:ss");
					long current = System.currentTimeMillis() + sleep;
					String timeNext = tf.format(current);
					long interval = updateInterval;
					String timeNext2 = tf.format(current + interval);
					String timeNext3 = tf.format(current + interval * 2);
					String timeNext4 = tf.format(current + interval * 3);
					String timeNext5 = tf.format(current + interval * 4);
					logDebug("supposed update times near ~ " + timeNext + ", " + timeNext2 + ", " + timeNext3 + ", " + timeNext4 + ", " + timeNext5 + "...");
				}
				super.startUpdate(false, false, sleep);
			} else {
                super.startUpdate(true, force);
			}
		}

        @Override
		public void runUpdate() {
			if (isLogDebug()) {
				logDebug("runUpdate - skipped");
			}
		}

/**
 * Adds the license key as the lk query parameter only when one exists: base URL u with key abc
 * becomes u?lk=abc, and with no key u is returned unchanged.
 */
@Override
public String getDataUrl()
{
	String url = super.getUrl();
	String licenseKey = appContext.getPlayerInfo().getLicenseKey(screenKey);
	if (licenseKey == null) {
		return url;
	}
	return url + "?lk="+licenseKey;
}

		@Override
		/** issues data url loader
		*/
		public void performUpdate()
		{
			if (appContext.getSharedStore().isWorkingOffline() && appContext.getSharedStore().isEmbedModeOn()) {
				if (!offlinePlaylistGenerated.compareAndSet(false, true)) {
					return;
				}
				try {
					if (appContext.getOfflineSupport() != null) {
						appContext.getOfflineSupport().loadOfflinePlaylist(appContext);
					} else {
						dispatchWarning("Embed offline import is disabled", new Exception("offline support is not available in this product version"));
					}
				} catch (Exception e) {
					dispatchWarning("Embed offline import error", e);
				}
			}

            if (!isFirstLoad() && !appContext.isUpdateConnectivityEnabled()) {
				if (!updateSkipLogged) {
					if (isLogDebug()) {
						logDebug("performUpdate: skip, update connectivity disabled (connectivity window " + appContext.getSharedStore().getConnectivityTimespan().getStringValue() + ")");
					}
				}
				updateSkipLogged = true;
				return;
			}
            if (isLogDebug())
			{
				logDebug("performUpdate");
			}
			updateSkipLogged = false;
			IContentCacheManager cacheManager = getCacheManager();
			if (isFirstLoad) {
				oldLoadContent = cacheManager.getCachedString(getCacheName());
			} else {
				oldLoadContent = null;
			}
			// When the cached file fails its signature check, its modified timestamp is zeroed
			// before the base update runs.
			boolean verified = cacheManager.checkFileSignature(getCacheName());
			if (!verified) {
				cacheManager.setModifiedTimestamp(getCacheName(), 0);
			}

			super.performUpdate();

            if (isLogDebug()) {
				StringBuilder sb = new StringBuilder();
				sb.append("NVPSTATUS ");
				appContext.getPlayerStatus().printStatus(sb);
				logDebug(sb.toString());
			}
		}

		/**
		 * The cache path returns without touching the net status times. The network path sets the
		 * check time before the request and the OK time only after it returns, so a failed request
		 * leaves the check time newer than the OK time.
		 */
		protected String loadData() throws Exception {
			// the first round from cache plays the cached screen without asking the server
			if (screenLoadContext.isOfflineIfCacheAvailable() && getCacheManager().isCached(getCacheName())) {
				return getCacheManager().getCachedString(getCacheName());
			}
			PlayerStatus status = appContext.getPlayerStatus();
			status.setScreenLastNetCheckTime();
			String content = super.loadData(screenConnectionHandler, getResponseValidator());
			status.setScreenLastNetOkTime();
			return content;
		}

		@Override
		/** called when playlist data loaded successfully
		 * @param content
		 */
		protected void onLoadSuccess(final String content) throws UpdateException {
			if (isTerminated()) {
				return;
			}
			if (!isUpdateActive()) {
				return;
			}
			synchronized (playlistWaitSync) {
				if (isLoadingElements) {
					logDebug("loadComplete playlist update in progress, skip");
                    setLastContent(loadContent);
                    return;
				}

				loadContent = content;
				isLoadingElements = true;
			}
            try {
                onScreenDataLoadComplete();
            } catch (Exception e) {
                endLoading();
                throw e;
            }
        }

        @Override
        protected boolean onDownloadSuccess(String content) {
            if (screenPropService.isActive()) {
                String error = screenPropService.resetError();
                if (error != null && !hasError()) {
                    dispatchWarning(error, null);
                }

                screenPropService.performUpdate();

                error = screenPropService.resetError();
                if (error != null && !hasError()) {
                    dispatchWarning(error, null);
                }
            }
            if (AppContext.TEST_FORCE_RELOAD_SCREEN) {
                resetLastContent();
            }
            boolean isCached = super.onDownloadSuccess(content);
			synchronized (playlistWaitSync) {
				if (isCached || isLoadingElements || isTerminated()) {
					return isCached;
				}
				isLoadingElements = true;
			boolean hasFailed = false;
			try {
				// Any exception from the cleanup or retry is logged, and the flag is still
				// released or handed to the retry thread below.
				cleanCache(screen);
				if (appContext.getSharedStore().isRetryFailedDownloads()) {
					hasFailed = screen.retryFailedDownloads();
					if (fontManager.retryFailedDownloads()) {
						hasFailed = true;
					}
				}
			} catch (Exception e) {
				logError("error in onDownloadSuccess", e);
			}

			if (hasFailed) {
				logTrace("screen retry downloads: starting");

				// Recorded so the download snapshots taken while retrying carry the retry start.
				retryStart = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();

				// Polls every BACKGROUND_POLL_INTERVAL, reporting RETRYING, until the screen's
				// elements finish or the thread is interrupted. It then releases isLoadingElements
				// and the thread reference under the lock and reports COMPLETE.
				playlistWaitThread = new Thread(() -> {
					try {
						while (!screen.isLoadingElementsFinished() && !Thread.currentThread().isInterrupted()) {
							try {
								if (isLogTrace()) {
									logTrace("screen retry downloads: waiting for completion");
								}
								updateDownloadStatus(screen, DownloadState.RETRYING);
								Thread.sleep(BACKGROUND_POLL_INTERVAL);
							} catch (Exception e) {
								// Any exception while sleeping, an interrupt included, sets the
								// interrupt flag, and that flag ends the loop.
								Thread.currentThread().interrupt();
							}
						}
					} catch (Throwable e) {
						logError("waiting for screen retry downloads: unexpected error", e);
					} finally {
						synchronized (playlistWaitSync) {
							isLoadingElements = false;
							playlistWaitThread = null;
						}
					}
					logTrace("screen retry downloads: finished");
					updateDownloadStatus(screen, DownloadState.COMPLETE);
					retryStart = -1;
				}, THREAD_NAME_SCR_RETRY_WAIT);
				
				playlistWaitThread.start();
			} else {
				// No retry was started, so the cycle claimed above ends at once.
				isLoadingElements = false;
			}
			return isCached;
			}
        }
	};	

	/**
	 * Does nothing until downloadStart is set. A COMPLETE stage also stamps the end time, and the
	 * retry start is added while a retry runs. The screen fills in the snapshot before it is saved
	 * to the player's download status.
	 */
	private void updateDownloadStatus(ScreenModel screen, DownloadState stage) {
		if (downloadStart <= 0) {
			return;
		}
		DownloadStatusSnapshot snapshot = new DownloadStatusSnapshot(downloadStart, stage);
		if (DownloadState.COMPLETE.equals(stage)) {
			snapshot.setLoadingEnd(TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime());
		}
		if (retryStart > 0) {
			snapshot.setRetryStart(retryStart);
		}
		screen.getDownloadStatus(snapshot);
		appContext.getPlayerStatus().getDownloadStatus().saveDownloadStatus(snapshot);
	}

	/**
	 * Lets the prop service and the change dispatcher add request headers to the screen request
	 * and read the response headers, in that order. loadData passes it on network loads.
	 */
	IHttpConnHandler screenConnectionHandler = new IHttpConnHandler() {
		@Override
		public void initConnection(HttpURLConnection conn) {
			screenPropService.addScreenHeaders(conn);
			contentChangeDispatcher.addScreenHeaders(conn);
		}

		@Override
		public boolean onResponse(HttpURLConnection conn) {
			screenPropService.processScreenHeaders(conn);
			contentChangeDispatcher.processScreenHeaders(conn);
			return false;
	}
	};

	/**
	 * A null parse or a screen without a main playlist key marks the status name with the error,
	 * restores online mode and throws, and onLoadSuccess then ends the cycle. A modified screen, a
	 * screen with no playlists or the force-reload test flag takes the reload path; otherwise only
	 * the configuration is applied and the cycle ends.
	 */
	private void onScreenDataLoadComplete() throws UpdateException
	{
		PlayerStatus status = appContext.getPlayerStatus();
		status.setScreenLastChangeTime();
		ScreenModel newScreen = SCREEN_GSON.fromJson(loadContent, ScreenModel.class);

		if (newScreen == null)
		{
			status.setScreenName(screenKey + " (update error)");
			restoreOfflineFirstRound();
			throw new UpdateException("Error updating screen '" + screenKey + "'");
		}

		if (newScreen.getMainPlaylistKey() == null)
		{
			status.setScreenName(screenKey + " (error: no playlist)");
			restoreOfflineFirstRound();
			throw new UpdateException("No such screen or playlist is empty: '" + screenKey + "'");
		}

		status.setScreenName(this.screenKey);

		if (isLogDebug())
		{
			StringBuilder logInfo = new StringBuilder();
			int count = 0;
			for (PlaylistModel playlist : newScreen.getPlaylists())
			{
				count += playlist.getPlaylistItems().size();
				logInfo.append(playlist.getPlaylistItems().size());
				logInfo.append(",");
			}
			logDebug("loadComplete, playlist items: " + count + " (" + logInfo + ")");
		}

		synchronized (playlistWaitSync) {
			synchronized (this) {
				// Held under both locks: terminate reads it under playlistWaitSync.
				loadingScreen = newScreen;
			}
		}
		if ( newScreen.modified(screen) || newScreen.getPlaylists().size() == 0 || AppContext.TEST_FORCE_RELOAD_SCREEN) {
			if (isLogDebug()) {
				logDebug("loadComplete playlist modified, updating");
			}
        	// The download timer starts except on a first load whose content equals the cached
        	// copy. For example, a launch where the server returns exactly the cached string
        	// leaves downloadStart unset, so no download status is saved for that load.
        	if (!isFirstLoad || ObjectUtils.notEqual(oldLoadContent, loadContent)) {
				downloadStart= TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
        	}

			screen.deactivateUpdate();
			// The old screen stops updating and the new one takes over its state before
			// setupPlaylist attaches it to this model.
			newScreen.mergeFromOld(screen);

			newScreen.setupPlaylist(this);


			// if there are old data - they may be successfully complete - check for failed items 
            if (!isFirstLoad() && appContext.getSharedStore().isRetryFailedDownloads()) {
                newScreen.resetFailedDownloads();
            }

            // On the first load with start-on-slide-ready, only the start items are preloaded and
            // initialized here, and playlistReadyWait handles the rest.
            boolean startScrReady = isFirstLoad() && appContext.getSharedStore().isStartOnSlideReady();

            if (startScrReady) {
                List<PlaylistItem<?>> startItems = newScreen.getStartItems();
                if (startItems != null) {
					if (isLogDebug()) {
						logDebug("initializing "+startItems.size()+" start items ");
					}
                    for (PlaylistItem<?> item : startItems) {
						if (isLogDebug()) {
							logDebug("initializing "+item+" "+item.getCreativeLabel() + " "+item.getLogCreativeKey());
						}
						item.preload(0);
						item.init(0);
					}
					partialStartItems = startItems;
                }
            }

			// No start items were chosen, either because the option is off or because
			// getStartItems returned null, so the whole screen starts rendering now.
			if (partialStartItems == null) {
                // start rendering
                newScreen.preload(0);
                newScreen.init(0);
            }
            updateDownloadStatus(newScreen, DownloadState.DOWNLOADING);
			// Already-finished elements complete synchronously. Otherwise a wait thread is stored
			// under the lock, so terminate can interrupt it, and started after the lock is
			// released.
			if (newScreen.isLoadingElementsFinished()) {
				logDebug("playlist is ready on screen data complete, dispatching complete");
				dispatchLoadComplete(newScreen);
			} else {
				logDebug("playlist is not ready, launching progress polling");
				Thread waitThread;
				synchronized (playlistWaitSync) {
                    waitThread = playlistWaitThread = new Thread(() -> playlistReadyWait(newScreen), THREAD_NAME_SCR_WAIT);
				}
				waitThread.start();
			}
		} else {
			restoreOfflineFirstRound();
			if (isLogDebug())
			{
				logDebug("loadComplete playlist not modified, skip");
			}
			applyPlayerConfiguration(newScreen);
			endLoading();
		}
	}

	/**
	 * Ends a load cycle: it drops the pending content and screen, clears the loading and
	 * partial-start state, and marks the first load as done. Every success, skip, error and cancel
	 * path ends here.
	 */
	private void endLoading() {
		logDebug("endLoading");
		synchronized (playlistWaitSync) {
			loadContent = null;
			loadingElementsList = null;
			loadingScreen = null;
			isFirstLoad = false;
			isLoadingElements = false;
			partialStartItems = null;
			AppContext.TEST_IS_FIRST_LOAD = false;
			playlistWaitThread = null;
		}
	}

	/**
	 * Clears both cache-first flags and the load context's offline mode, so later loadData calls
	 * go to the network. It is called on every completion and error path, so it may run more than
	 * once per cycle.
	 */
	private synchronized void restoreOfflineFirstRound() {
		if (screenLoadContext.isOfflineIfCacheAvailable()) {
			if (isLogDebug()) {
				logDebug("restore cache mode online after first round");
			}
		}
		firstRoundFromCache = false;
		startFromCache = false;
        screenLoadContext.setOfflineIfCacheAvailable(false);
	}

	/**
	 * Trims caches and fonts, restores online mode and releases isLoadingElements before the
	 * switch. When applyPlayerConfiguration returns true, a listener accepted a changed
	 * configuration, so the new screen is not switched in and the cycle just ends. Otherwise
	 * PlaylistSwitchTask goes out with update code 257: run() replaces screen under the lock, and
	 * clean() ends the cycle and notifies the old screen.
	 */
	private void dispatchLoadComplete(ScreenModel newScreen) throws UpdateException {
		onPlaylistLoadFinished(newScreen);
		restoreOfflineFirstRound();
		final ScreenModel oldScreen;
		synchronized (playlistWaitSync) {
			oldScreen = screen;
			isLoadingElements = false;
		}
        if (!applyPlayerConfiguration(newScreen)) {
			class PlaylistSwitchTask implements Runnable, Cleanable {
				@Override
				public void clean() {
					// preload at place, continue in UI API
					endLoading();
					logDebug("dispatchLoadComplete  - update playlist");
					dispatchPlaylistLoadComplete(oldScreen, newScreen);
				}

				@Override
				public void run() {
					synchronized (playlistWaitSync) {
						screen = newScreen;
					}
				}
			}
			dispatchUpdate(257, new PlaylistSwitchTask());
		} else {
			logDebug("skip screen load complete, configuration applied");
			endLoading();
		}
	}

	/**
	 * Registers this model with the events handler, publishes the new screen's social audit items,
	 * reports COMPLETE, and sends the old screen update 257 carrying the new one.
	 */
	private void dispatchPlaylistLoadComplete(ScreenModel prevScreen, ScreenModel newScreen) {
		eventsHandler.getValue().setScreenModel(this);
		SocialAudit.setSocialAuditItems(newScreen.getSocialAuditItems());
		updateDownloadStatus(newScreen, DownloadState.COMPLETE);
		prevScreen.dispatchUpdate(new ModelUpdateInfo<>(257, newScreen));
	}

	private void onPlaylistLoadFinished(ScreenModel newScreen) {
		cleanCache(newScreen);
		fontManager.clean();
	}

    /**
     * trim cached content registry and media cache
     * @param newScreen
     */
    private void cleanCache(ScreenModel newScreen) {
        if (!appContext.getCacheManager().shouldCleanupCache()) {
            return;
        }
		long startTimeMillis = TimeProvider.currentTimeMillis();
		appContext.getPlayerStatus().getDownloadStatus().markAccessed();
		markAccessed();
        for (PlaylistModel playlist : newScreen.getPlaylists()) {
            for (PlaylistItem<?> item : playlist.getPlaylistItems()) {
                item.markAccessed();
            }
        }

		if (!isFirstLoad() && !firstRoundFromCache) {
			// cache is left untouched on the first load and on a round started from cache
			appContext.getCacheManager().cleanCacheDir(startTimeMillis);
		}
    }

    /**
     * Never returns null.
     */
    public List<ModelLoadInfo> getLoadingElementList() {
		return loadingElementsList != null ? loadingElementsList : Collections.emptyList();
	}

	/**
	 * True after the first load, on a round started from cache, or once partial play has begun.
	 */
	public boolean isHideLoading() {
		return !isFirstLoad || firstRoundFromCache || partialPlayReady;
	}

	/**
	 * Elapsed-realtime mark that limits the unchanged-progress debug line to one per 60000 ms.
	 */
	private long pollingLoggedElapsedTime;

	/**
	 * Runs only during a first network load before partial play, and only while no refresh task is
	 * pending. It gathers this model's loading entries, then the new screen's, and dispatches a
	 * refresh only when the list differs from the last one published.
	 */
	private void dispatchLoadProgress(final ScreenModel newScreen) {
		boolean doUpdate;

		if (!isUpdatingProgress && isFirstLoad && !firstRoundFromCache && !partialPlayReady) {
			isUpdatingProgress = true;

			ArrayList<ModelLoadInfo> elementList = CollectionsUtil.newArrayList();
			getLoadingElements(elementList);
			newScreen.getLoadingElements(elementList);
			doUpdate = loadingElementsList == null || !loadingElementsList.equals(elementList);

			if (doUpdate) {
				loadingElementsList = elementList;
				class ProgressRefreshTask implements Runnable, Cleanable {
					@Override
					public void run() {
						// dispatch at UI level
					}

					@Override
					public void clean() {
						isUpdatingProgress = false;
					}
				}
				dispatchUpdate(UpdateHandlerBase.UPDATE_PROGRESS, new ProgressRefreshTask());
			} else {
				isUpdatingProgress = false;
				if (isLogDebug()) {
					long timeMillis = Platform.INSTANCE.elapsedRealtime();
					if (timeMillis - pollingLoggedElapsedTime > 60000) {
						logDebug("playlist load polling: not changed");
						pollingLoggedElapsedTime = timeMillis;
					}
				}
			}
		} else {
			if (isLogDebug()) {
				logDebug("playlist load polling: skip progress update " + String.format("loadSize:=%s, isUpdatingProgress=%s, isFirstLoad=%s, firstRoundFromCache=%s, partialPlayReady=%s", loadingElementsList != null ? loadingElementsList.size() : "none", isUpdatingProgress, isFirstLoad, firstRoundFromCache, partialPlayReady));
			}
		}
	}

	/**
	 * True as soon as any one start item is loaded and allowed to play; false when no start items
	 * were chosen.
	 */
	private boolean isPartialLoadReadyToPlay() {
		if (partialStartItems==null) {
			return false;
		}
        if (isLogDebug()) {
            logDebug("isPartialLoadReadyToPlay: checking "+partialStartItems.size()+" partialStartItems");
        }
        for (PlaylistItem<?> startItem : partialStartItems) {
            if (isLogDebug()) {
                logDebug("isPartialLoadReadyToPlay: startItem "+startItem+" isLoadComplete="+startItem.isLoadComplete() + " isAllowedToPlay "+startItem.isAllowedToPlay());
            }
            if (startItem.isLoadComplete() && startItem.isAllowedToPlay()) {
                if (isLogDebug()) {
                    logDebug("isPartialLoadReadyToPlay: startItem "+startItem+" is ready");
                }
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when every start item has finished loading. An empty start list also returns true,
	 * because the loop has nothing to reject.
	 */
	private boolean isAllPartialLoadFinished() {
		if (partialStartItems==null) {
			return false;
		}
		for (PlaylistItem<?> startItem : partialStartItems) {
			if (!startItem.isLoadingElementsFinished()) {
				if (isLogDebug()) {
					logDebug("isAllPartialLoadFinished: startItem "+startItem+" is not finished yet");
				}
				return false;
			}
		}
		if (isLogDebug()) {
			logDebug("isAllPartialLoadFinished: all items are finished");
		}
		return true;
	}

	// executed in playlistWaitThread
	private void playlistReadyWait(ScreenModel newScreen) {
        try {
            int logCount = 0;
            // A first load polls every 100 ms on a cache round or with start items, else every 500
            // ms. Later loads poll every 5000 ms.
            long interval = isFirstLoad ? (firstRoundFromCache || partialStartItems != null) ? 100:500 :BACKGROUND_POLL_INTERVAL;
            if (isLogTrace() && AppContext.logger().isViewTraceEnabled()) {
                logDebug("polling load progress");
            }
			boolean partialLoadFinished = false;
            boolean partialIsReady = false;
            while (!newScreen.isLoadingElementsFinished() && !Thread.currentThread().isInterrupted() && !isTerminated()) {
				logCount++;
                if (isFirstLoad && !firstRoundFromCache) {
                    // On a first network load that started at 500 ms, the 10th pass switches to
                    // 1000 ms.
                    if (logCount == 10) {
						// switch to slow polling
                        interval = 1000L;
                    }
					dispatchLoadProgress(newScreen);
					// The partial checks run until a start item plays or all start items finish.
					// Either event sends update 257 to the current screen if a slide is ready, and
					// preloads and initializes the whole new screen, which happens at most once.
					if (partialStartItems != null && !partialPlayReady && !partialLoadFinished) {
						partialLoadFinished = isAllPartialLoadFinished();
						partialIsReady = isPartialLoadReadyToPlay();
						if (partialIsReady) {
							partialPlayReady = true;
							logDebug("playlist load polling: start slide is ready, starting partial play and load rest in background");
							if (isFirstLoad) {
								dispatchNotification("Start on slide ready: starting loaded slide and continue load in background");
							}

							ModelUpdateInfo<ScreenModel> info = new ModelUpdateInfo<>(257, newScreen);
							screen.dispatchUpdate(info);
						}
						if (partialLoadFinished || partialIsReady) {
							logDebug("playlist load polling: start slides load is finished, initializing the playlist");
                            // initialize the rest of the playlist
                            newScreen.preload(0);
                            newScreen.init(0);
						}
                    }
                }
			    logLoadingQueue(newScreen);
				try {
                    updateDownloadStatus(newScreen, DownloadState.DOWNLOADING);
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// A cancelled wait ends the cycle without switching screens.
			if (Thread.currentThread().isInterrupted() || isTerminated()) {
				logDebug("WAIT_LOOP: loop canceled");
				restoreOfflineFirstRound();
				endLoading();
				return;
			}
			if (isFirstLoad && !firstRoundFromCache) {
				dispatchLoadProgress(newScreen);
			}

            // Blocks here, on the wait thread, until the clock is ready when clock sync waiting
            // applies.
            updateSyncClock(BACKGROUND_POLL_INTERVAL);

            logDebug("playlist load polling: playlist ready, dispatching complete");
            try {
				dispatchLoadComplete(newScreen);
			} catch (UpdateException e) {
				restoreOfflineFirstRound();
				logError("error updating pending content", e);
			}
		} catch (Exception e) {
				restoreOfflineFirstRound();
				getUpdateHandler().dispatchFailure("Error loading screen playlist", e);
				endLoading();
		}
	}

    /**
     * Returns unless it is the first load, clock sync mode and clock sync waiting are both on, and
     * the clock has not been updated yet. With no clock at all it throws, adding the last error's
     * message when there is one. Otherwise a single "Waiting for clock server..." entry replaces
     * the loading list, and its label switches to the error's message or class simple name
     * whenever that text changes.
     */
    private void updateSyncClock(long interval) throws Exception {
        if (!isFirstLoad || !appContext.getSharedStore().isClockSyncMode() || appContext.getPlayClock().isClockUpdated() || !appContext.getSharedStore().isClockSyncWait()) {
            return;
        }
        if (!appContext.getPlayClock().hasClock()) {
            Throwable error = appContext.getPlayClock().getLastError();
            String errMessage = error!= null ? "Clock initialization has failed, " + error.getMessage() : "Clock initialization has failed";
			throw new Exception(errMessage);
        }
        String waitingLabel = "Waiting for clock server...";

        ModelLoadInfo clockLoadInfo = createLoadInfo(waitingLabel);

        dispatchUpdate(UpdateHandlerBase.UPDATE_PROGRESS);
        String oldLabel = waitingLabel;
        while (!appContext.getPlayClock().isClockUpdated() && !Thread.currentThread().isInterrupted()) {
            Throwable error = appContext.getPlayClock().getLastError();
            if (error != null) {
                String label = "Waiting for clock (" + (error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName()) + ")";
                if (!label.equals(oldLabel)) {
                    oldLabel = label;
                    clockLoadInfo.label = label;
                    dispatchUpdate(UpdateHandlerBase.UPDATE_PROGRESS);
                }
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
			logDebug("waiting for clock server");
        }
    }


	public boolean isLoadingElements()
	{
		return isLoadingElements;
	}

    public boolean isFirstLoad() {
        return isFirstLoad;
    }

	@Override
	public String getDisplayName()
	{
		return "Screen";
	}

	/**
	 * The current wait or retry thread, kept so terminate can interrupt it. Cleared when the
	 * thread finishes or the cycle ends.
	 */
	private Thread playlistWaitThread = null;
	/**
	 * Lock for the load cycle state shared by the update thread, wait threads and UI tasks.
	 */
	private final Object playlistWaitSync = new Object();

	@Override
	public void terminate() {
		super.terminate();
		customApiService.stop();
		synchronized (playlistWaitSync) {
			if (playlistWaitThread != null) {
				playlistWaitThread.interrupt();
			}
			if (screen != null) {
				screen.terminate();
			}
			if (loadingScreen != null) {
				loadingScreen.terminate();
				loadingScreen = null;
			}
			clickService.terminate();
			HttpBinaryUpdateHandler.terminateReferences();
			isLoadingElements = false;
		}
	}

	public ScreenModel getScreen()
	{
		return screen;
	}

	public String getKey()
	{
		return screenKey;
	}

	private void logLoadingQueue(ScreenModel newScreen)
	{
	}

	public FontManager getFontManager() {
		return fontManager;
	}

	public Map<String, ValueTree> getContentParameters() {
		return contentParameters;
	}

    /**
     * Returns true only when the screen's configuration has changed, was downloaded and applied
     * with real changes, and the listener returned true; in every other case the current screen
     * continues. A failed download or parse is dispatched as a warning. An unchanged configuration
     * only refreshes its cached entry's access time, under the name "playerconf." plus the key. A
     * screen without a configuration key clears the current configuration info when one is set.
     */
    private boolean applyPlayerConfiguration(ScreenModel screenModel) {
	    PlayerConfiguration playerConfiguration = new PlayerConfiguration(appContext);
	    if (!StringUtils.isEmpty(screenModel.confKey)) {
		    PlayerConfInfo configInfo = new PlayerConfInfo(screenModel.confKey, null, screenModel.confModified);
		    String cacheName = "playerconf." + screenModel.confKey;
		    IContentCacheManager cacheManager = appContext.getCacheManager();
		    if (playerConfiguration.isChanged(configInfo)) {
		    	logDebug("configuration "+configInfo.getInfoData()+" was changed");
			    ModelLoadInfo loadInfo = createLoadInfo("Configuration");
			    loadInfo.progressLabel = "Downloading";
			    dispatchUpdate(UpdateHandlerBase.UPDATE_PROGRESS);

			    String remoteUrl = appContext.getPlayerConfUrl(screenModel.confKey);
			    NotifyUpdateHandler updateHandler = new NotifyUpdateHandler<>(new InternalElement("configuration"));
			    HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();
			    try {
			    	logInfo("loading updated configuration from " + remoteUrl);
			    	loader.loadData(
						updateHandler,
						remoteUrl,
						cacheName,
						null,
					    new JsonHttpResponseValidator("playerConf"));
			    	// SUCCESS
			    	loadInfo.progressLabel = "Applying";
			    	dispatchUpdate(UpdateHandlerBase.UPDATE_PROGRESS);
			    	String cachedData = cacheManager.getCachedString(cacheName);
			    	PlayerConfiguration playerConf = new PlayerConfiguration(appContext);
	    			PlayerConfVO confVO = playerConf.parseResponse(cachedData);
	    			if (playerConf.apply(confVO) && confUpdateListener != null) {
					    logDebug("configuration was updated to '"+confVO.getConfInfo().getLabel()+"', changes detected");
					    return confUpdateListener.onUpdate(confVO);
				    }
				    String msg = "Configuration '"+confVO.getConfInfo().getLabel()+"' was updated, no actual changes";
				    logDebug(msg);
				    dispatchNotification(msg);

			    } catch (Exception e) {
			    	dispatchWarning("Configuration load has failed", e);
			    }
		    } else {
		    	if (isLogTrace()) {
				    logTrace("configuration "+configInfo.getInfoData()+" was not changed");
			    }
		    	if (cacheManager.isCached(cacheName)) {
				    cacheManager.setAccessTimestamp(cacheName);
			    }

		    }
	    } else {
		    if (playerConfiguration.getCurConfInfo().getKey()!=null) {
			    playerConfiguration.setCurConfInfo(new PlayerConfInfo(null));
		    }
	    }
		return false;
    }

    /**
     * Replaces the progress list with this single LOADING entry. Callers then change its label or
     * progressLabel and dispatch UPDATE_PROGRESS to show the change.
     */
    ModelLoadInfo createLoadInfo(String disName) {
		ModelLoadInfo loadInfo = new ModelLoadInfo(this);
		loadInfo.label = disName;
		loadInfo.progressLabel = "";
		loadInfo.status = ModelLoadInfo.ModelLoadStatus.LOADING;
		loadingElementsList = Collections.singletonList(loadInfo);
		return loadInfo;
	}

	/**
	 * May be null. A changed configuration is then applied but the method reports false, so the
	 * screen switch goes ahead.
	 */
	private IPlayerConfListener confUpdateListener;

	public void setConfUpdateListener(IPlayerConfListener confUpdateListener) {
		this.confUpdateListener = confUpdateListener;
	}

	/**
	 * Replaces every occurrence of the placeholder, so "id=${runtime.screenKey}" with key lobby
	 * becomes "id=lobby". Null passes through as null.
	 */
	public String transformText(String text) {
	    if (text == null) {
	    	return null;
	    }
	    return text.replace(SCREEN_KEY_TEMPLATE, screenKey);
    }

    public ContentChangeDispatcher getContentChangeDispatcher() {
		return contentChangeDispatcher;
	}

	@Override
	public IAppContext getAppContext() {
		return appContext;
	}

	public ModelMap<String> getSharedModels() {
		return sharedModels;
	}

	/**
	 * Returning true makes dispatchLoadComplete end the cycle without switching to the new screen.
	 */
	public interface IPlayerConfListener {
		boolean onUpdate(PlayerConfVO configModel);
	}

    public int getDisplayWidth() {
        return displayWidth;
    }
    public int getDisplayHeight() {
        return displayHeight;
    }
}
