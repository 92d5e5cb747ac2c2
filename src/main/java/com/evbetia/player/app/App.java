package com.evbetia.player.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.di.BootstrapAndroid;
import com.evbetia.player.app.upgrade.UpgradeHelper;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.PlatformUIAndroid;
import com.evbetia.player.util.AndroidUtil;

/**
 * The application: sets up the app context, the platform UI and Koin before any screen starts.
 */
public class App extends Application {

    private static final int START_REQUEST_CODE = 1;

    private static App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // first: static initialisers of many classes read the context and its logger
        IAndroidAppContext appContext = AndroidAppContext.init(this);
        Platform.UI = new PlatformUIAndroid();
        new BootstrapAndroid(appContext).initKoin();
        if (UpgradeHelper.clearIsUpgradeRestart(appContext)) {
            appContext.getLogger().info(this, "started after upgrade to " + AndroidUtil.getApplicationVersion(this));
        }
    }

    /**
     * Cancels a start requested by {@link #requestFastStart}.
     */
    public static void cancelStartAlarm() {
        ((AlarmManager) app.getSystemService(ALARM_SERVICE)).cancel(createStartIntent(app));
    }

    /**
     * Starts the app again after delayMs, going straight to the player (for a restart after a
     * crash).
     */
    public static void requestFastStart(Context context, int delayMs) {
        AndroidAppContext.getInstance().getAppRuntimeProperties().setFastRestart();
        ((AlarmManager) context.getSystemService(ALARM_SERVICE))
                .set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMs, createStartIntent(context));
    }

    public static Class<?> getStartupActivity() {
        return EntryActivity.class;
    }

    private static PendingIntent createStartIntent(Context context) {
        Intent intent = new Intent(context, getStartupActivity()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getActivity(context, START_REQUEST_CODE, intent, flags);
    }
}
