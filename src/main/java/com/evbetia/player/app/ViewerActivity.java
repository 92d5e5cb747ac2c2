/*
 * Hosts the full-screen player. onCreate builds a ScreenPlayerModel for the stored screen key and
 * the real display size, then attaches the presenter's view to a black root layout; onDestroy
 * tears both down. Each lifecycle step reports the viewer state to the shared PlayerStatus.
 * onStart cancels the restore monitor and onStop starts it. When the model reports a configuration
 * change, the activity marks its own intent as a fast restart and recreates itself, so the new
 * instance reads that mark in onCreate.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.services.restore.ViewerRestoreService;
import com.evbetia.player.app.status.PlayerStatus.ActivityState;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.ui.ScreenPlayerPresenter;

/**
 * Plays the screen whose key the shared store holds, full screen, until it is closed. While it is
 * away the restore monitor may bring it back.
 */
public class ViewerActivity extends Activity implements ScreenPlayerModel.IPlayerConfListener {

    /**
     * Carried as the intent action; onCreate compares the action with it to decide the model's
     * fastRestart argument.
     */
    private static final String ACTION_FAST_RESTART = "com.evbetia.player.FAST_RESTART";

    private ScreenPlayerModel screenPlayerModel;
    private ScreenPlayerPresenter screenPlayerPresenter;

    /**
     * Marks a start that resumes playing after a restart: the first round plays from the cache.
     */
    public static void setFastRestart(Intent intent) {
        intent.setAction(ACTION_FAST_RESTART);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any other work, so status readers see the viewer as starting while the model
        // is being built.
        AndroidAppContext.getInstance().getPlayerStatus().setViewerState(ActivityState.starting);
        // requestWindowFeature has to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        IAndroidAppContext appContext = AndroidAppContext.getInstance();
        String screenKey = appContext.getSharedStore().getScreenKey();
        boolean fastRestart = ACTION_FAST_RESTART.equals(getIntent().getAction());
        appContext.getLogger().info(this, "playing screen " + screenKey + (fastRestart ? " (fast restart)" : ""));
        Point size = new Point();
        // getRealSize includes the areas of the system bars, which onResume hides.
        getWindowManager().getDefaultDisplay().getRealSize(size);
        screenPlayerModel = new ScreenPlayerModel(appContext, screenKey, size.x, size.y, fastRestart);
        // Registers this activity, so the model calls onUpdate when the configuration changes.
        screenPlayerModel.setConfUpdateListener(this);
        screenPlayerPresenter = new ScreenPlayerPresenter();
        ContainerViewBridge rootView = new ContainerViewBridge(root);
        rootView.addView(screenPlayerPresenter.createView(rootView, screenPlayerModel));
        screenPlayerPresenter.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The restore monitor is cancelled while the activity is visible; onStop starts it again
        // once the activity is away.
        ViewerRestoreService.getRuntimeClient().restoreMonitorCancel(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidAppContext.getInstance().getPlayerStatus().setViewerState(ActivityState.started);
        // Hides the status and navigation bars; with sticky immersive mode a swipe shows them only
        // for a moment.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Same preferences file and key that AndroidAppContext.keepScreenOn stores, so reading it
        // on each resume picks up a value stored while the activity was away.
        boolean keepScreenOn = getSharedPreferences(AndroidAppContext.getSharedPreferencesName(this), MODE_MULTI_PROCESS)
                .getBoolean("keepScreenOn", false);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ViewerRestoreService.getRuntimeClient().restoreMonitorStart(this);
    }

    @Override
    protected void onDestroy() {
        // finishing is set before teardown and down after super.onDestroy, so the two states
        // bracket the whole teardown.
        AndroidAppContext.getInstance().getPlayerStatus().setViewerState(ActivityState.finishing);
        screenPlayerPresenter.destroy();
        screenPlayerModel.terminate();
        super.onDestroy();
        AndroidAppContext.getInstance().getPlayerStatus().setViewerState(ActivityState.down);
    }

    /**
     * A configuration with changes restarts playback, from the cache, so that its settings take
     * effect; the model then skips the playlist switch.
     */
    @Override
    public boolean onUpdate(PlayerConfVO configModel) {
        // Posted to the UI thread, where recreate has to run. Setting the action on the current
        // intent makes the recreated instance see a fast restart.
        runOnUiThread(() -> {
            setFastRestart(getIntent());
            recreate();
        });
        // Returns true at once; the recreate runs later, on the UI thread.
        return true;
    }
}
