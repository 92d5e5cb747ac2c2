package com.evbetia.player.util;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import com.evbetia.player.app.services.restore.UserInteractionListenerService;

public class AndroidUtil {

    public static boolean isAndroidTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Android TV before Android 10: no settings screen grants the overlay permission, while
     * activities may still start from the background.
     */
    public static boolean isOldAndroidTv(Context context) {
        return isAndroidTv(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * From Android 10 an activity starts from the background only with the overlay permission.
     */
    public static boolean canBackgroundLaunch(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context);
    }

    /**
     * Whether the user can grant the overlay permission on this device: not before Android 6,
     * not on old Android TV and not on low-RAM devices from Android 10.
     */
    public static boolean isOverlaySupported(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isOldAndroidTv(context)) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || activityManager == null || !activityManager.isLowRamDevice();
    }

    public static boolean canDrawOverlay(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * The viewer can be restarted from the background and user interaction can be watched, by an
     * overlay or by the accessibility service.
     */
    public static boolean canRestartOnInactivity(Context context) {
        return canBackgroundLaunch(context)
                && (canDrawOverlay(context) || UserInteractionListenerService.isServiceRunning());
    }

    public static boolean isServiceDeclared(Context context, Class<?> serviceClass) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The versionName of this app, e.g. "3.1.2".
     */
    public static String getApplicationVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * PendingIntent flags must state mutability from Android 12.
     */
    public static int addMutableFlag(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_MUTABLE : flags;
    }
}
