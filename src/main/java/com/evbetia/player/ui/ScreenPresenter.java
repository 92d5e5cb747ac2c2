package com.evbetia.player.ui;

import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.PlaylistRotator;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.schedule.PlaylistItemsTimerScheduler;
import com.evbetia.player.model.item.schedule.models.Schedule;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.item.ErrorItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.time.TimeProvider;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

/**
 * Plays the items of a screen one after another, each for its duration, with a transition between
 * them. A screen switch (update 257 with the new screen as source) rebuilds the rotation; the
 * playing item runs to its end and the rotation goes on after it. Triggered items (events, timed
 * schedules) play next; those with a popup configuration are shown as a popup over the screen.
 */
public class ScreenPresenter extends ModelPresenterBase<ScreenModel> implements IStartStopSchedule {

    /**
     * Delay before trying again while no item may play.
     */
    private static final long NO_ITEM_RETRY_MS = 5000;

    private final ScreenPlayerPresenter screenPlayerPresenter;
    private final IPresenterTransition transition = Platform.UI.createPresenterTransition();
    private final PlaylistItemsTimerScheduler scheduler = new PlaylistItemsTimerScheduler(this);
    private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);
    private final Lazy<IReportManager> reportManager = KoinJavaComponent.injectOrNull(IReportManager.class);
    private final Runnable nextItemTask = this::showNextItem;
    private PlaylistRotator rotator;
    private PlaylistItemPresenter<?> itemPresenter;
    private IModelPresenter<?> transitionFrom;
    private IModelPresenter<?> transitionTo;

    public ScreenPresenter(ScreenPlayerPresenter screenPlayerPresenter) {
        this.screenPlayerPresenter = screenPlayerPresenter;
    }

    public PlaylistItemPresenter<?> createPresenter(PlaylistItem<?> item) {
        return PlaylistItemFactory.instance().createPresenter(this, item);
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends ScreenModel> modelUpdate) {
        if (getModel() != getOldModel()) {
            // a new screen: the one given at creation, or the one switched to
            rotator = new PlaylistRotator(getModel());
            getAppContext().getPlayerStatus().setScreenStartTime();
            eventsHandler.getValue().setPlaylistRotator(rotator);
            scheduler.register(getModel().getPlaylists());
            PlaylistItem<?> playing = itemPresenter != null ? itemPresenter.getModel() : null;
            if (playing != null) {
                if (rotator.seekTo(playing.getPlaylistKey(), playing.getCreativeKey())) {
                    rotator.nextItem();
                }
            } else {
                seekToRecentItem();
                if (isStarted()) {
                    showNextItem();
                }
            }
            if (getOldModel() != null) {
                // switched: the load progress over the screen may end now
                screenPlayerPresenter.updateLoadingView();
            }
        }
    }

    /**
     * With resume on, the rotation starts at the item played last (the next nextItem lands on it).
     */
    private void seekToRecentItem() {
        ScreenModel screen = getModel();
        String playlistKey = screen.getRecentPlaylistKey();
        if (getAppContext().getSharedStore().isResumePlaylist() && playlistKey != null) {
            rotator.seekTo(playlistKey, screen.getRecentPlaylistItemKey());
        }
    }

    @Override
    public void start() {
        boolean wasStarted = isStarted();
        super.start();
        if (!wasStarted) {
            showNextItem();
        }
    }

    /**
     * Plays the screen's item of the creative key now, also one that plays only on events; the
     * rotation goes on after it. false when the screen has no such item.
     */
    public boolean playItem(String creativeKey) {
        if (rotator == null) {
            return false;
        }
        for (PlaylistModel playlist : getModel().getPlaylists()) {
            for (PlaylistItem<?> item : playlist.getPlaylistItems()) {
                if (creativeKey.equals(item.getCreativeKey())) {
                    rotator.setPlaylistItemTrigger(new PlaylistItemTrigger(item, "touch", TimeProvider.currentTimeMillis()));
                    showNextItem();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plays the item before the current one of the rotation.
     */
    public void showPreviousItem() {
        if (rotator != null) {
            rotator.skipBackward();
            showNextItem();
        }
    }

    /**
     * Keeps the playing item for ms, or with null until the next or previous item is asked for.
     */
    public void holdItem(Long ms) {
        IContainerView view = getPresenterView();
        if (view != null) {
            view.removeCallbacks(nextItemTask);
            if (ms != null) {
                view.postDelayed(nextItemTask, ms);
            }
        }
    }

    public void showNextItem() {
        IContainerView view = getPresenterView();
        if (view == null || rotator == null) {
            return;
        }
        view.removeCallbacks(nextItemTask);
        rotator.nextItem();
        PlaylistItem<?> item = rotator.getItem();
        if (item != null && rotator.getItemRotator().getItemTrigger() != null && isPopup(item)) {
            showPopup(item);
            rotator.nextItem();
            item = rotator.getItem();
        }
        if (item == null) {
            if (itemPresenter != null) {
                transit(itemPresenter, null);
                itemPresenter = null;
            }
            view.postDelayed(nextItemTask, NO_ITEM_RETRY_MS);
            return;
        }
        getModel().setRecentPlaylistItem(item.getPlaylistKey(), item.getCreativeKey());
        getAppContext().getPlayerStatus().setPlayItemIndex(rotator.getItemRotator().getPlaylistIndex(), rotator.getItemRotator().getItemIndex());
        getAppContext().getPlayerStatus().setPlayItemLastChangeTime();
        getAppContext().getPlayerStatus().setPlayState(PlayerStatus.PlayState.started);
        getAppContext().getPlayerStatus().updateLastPlayingTime();
        // the only playable item goes on playing
        if (itemPresenter == null || itemPresenter.getModel() != item) {
            PlaylistItemPresenter<?> presenter = createPresenter(item);
            IView itemView;
            try {
                itemView = presenter.createModelView(view, item);
            } catch (Exception e) {
                logError("error creating view for " + item.getType() + " " + item.getLogCreativeKey() + " item, creating error view", e);
                presenter = new ErrorItemPresenter(this, e.getMessage());
                itemView = presenter.createModelView(view, item);
            }
            itemView.setAlpha(0);
            view.addView(itemView);
            transit(itemPresenter, presenter);
            itemPresenter = presenter;
        }
        view.postDelayed(nextItemTask, item.getDuration() * 1000L);
    }

    private static boolean isPopup(PlaylistItem<?> item) {
        return item.config != null && item.config.popupConfig != null;
    }

    private void showPopup(PlaylistItem<?> item) {
        try {
            screenPlayerPresenter.itemPopup.show(screenPlayerPresenter, item);
        } catch (Exception e) {
            logError("error showing popup of " + item.getLogCreativeKey(), e);
            showNotificationIfEnabled("Can't display popup: " + e.getMessage());
        }
    }

    private void transit(IModelPresenter<?> from, IModelPresenter<?> to) {
        finishTransition();
        transitionFrom = from;
        transitionTo = to;
        // the end of an earlier transition (reported when invoke cancels it) must not finish this one
        transition.invoke(getPresenterView(), (f, t, elapsedMs, viaBackground) -> {
            if (f == transitionFrom && t == transitionTo) {
                finishTransition();
            }
        }, transition.createDefaultDefinition(), from, to);
    }

    /**
     * Starts the incoming presenter and removes the outgoing one. A transition still running when
     * the next one begins is completed this way at once.
     */
    private void finishTransition() {
        IModelPresenter<?> from = transitionFrom;
        IModelPresenter<?> to = transitionTo;
        transitionFrom = null;
        transitionTo = null;
        if (to != null) {
            to.start();
        }
        if (from != null) {
            IView view = from.getView();
            if (view != null) {
                view.removeFromParent();
            }
            from.destroy();
        }
    }

    /**
     * Timed start (called on the scheduler's timer thread): a popup shows at once, any other item
     * replaces the playing one.
     */
    @Override
    public void onStartSchedule(PlaylistItemTrigger trigger, Schedule activeSchedule) {
        IContainerView view = getPresenterView();
        if (view != null) {
            view.post(() -> {
                PlaylistItem<?> item = trigger.getPlaylistItem();
                if (rotator == null) {
                    return;
                }
                if (isPopup(item)) {
                    showPopup(item);
                } else {
                    rotator.setPlaylistItemTrigger(trigger);
                    showNextItem();
                }
            });
        }
    }

    /**
     * Timed stop (called on the scheduler's timer thread): the item ends if it is playing.
     */
    @Override
    public void onStopSchedule(PlaylistItem<?> playlistItem, Schedule activeSchedule) {
        IContainerView view = getPresenterView();
        if (view != null) {
            view.post(() -> {
                if (itemPresenter != null && itemPresenter.getModel() == playlistItem) {
                    showNextItem();
                }
            });
        }
    }

    /**
     * Hands a finished play to the report manager.
     */
    public void reportItemPlay(String playlistKey, String mediaKey, long totalTime, long count, ImpressionData impressionData) {
        ScreenModel screen = getModel();
        IReportManager manager = reportManager.getValue();
        if (manager == null || screen == null) {
            logDebug("play not reported, no report manager: " + playlistKey + " " + mediaKey + " " + count + "x " + totalTime + " ms");
            return;
        }
        manager.reportItemPlay(new IReportManager.ItemPlayReport(screen.getCompanyKey(), screen.getScreenKey(),
                screen.getMainPlaylistKey(), playlistKey, mediaKey, totalTime, (int) count), impressionData);
    }

    /**
     * Hands a finished play of a widget of an item to the report manager.
     */
    public void reportWidgetPlay(String playlistKey, String creativeKey, String mediaKey, String widgetName, int w, int h,
                                 long totalTime, long count, int clickCount, ImpressionData impressionData) {
        ScreenModel screen = getModel();
        IReportManager manager = reportManager.getValue();
        if (manager == null || screen == null) {
            logDebug("play not reported, no report manager: " + playlistKey + " " + creativeKey + " " + widgetName);
            return;
        }
        manager.reportWidgetPlay(new IReportManager.WidgetPlayReport(screen.getCompanyKey(), screen.getScreenKey(),
                screen.getMainPlaylistKey(), playlistKey, creativeKey, mediaKey, widgetName, w, h, null, totalTime,
                (int) count, clickCount), impressionData);
    }

    @Override
    public long getTransitionDuration() {
        return -1;
    }

    @Override
    public void stop() {
        IContainerView view = getPresenterView();
        if (view != null) {
            view.removeCallbacks(nextItemTask);
        }
        if (itemPresenter != null) {
            itemPresenter.stop();
        }
        getAppContext().getPlayerStatus().setPlayState(PlayerStatus.PlayState.stopped);
        super.stop();
    }

    @Override
    public void destroy() {
        scheduler.unregister();
        transition.reset();
        if (transitionFrom != null) {
            transitionFrom.destroy();
        }
        transitionFrom = null;
        transitionTo = null;
        if (itemPresenter != null) {
            itemPresenter.destroy();
            itemPresenter = null;
        }
        if (rotator != null) {
            eventsHandler.getValue().setPlaylistRotator(null);
            rotator = null;
        }
        super.destroy();
    }
}
