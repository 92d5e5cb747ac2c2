package com.evbetia.player.util;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import com.evbetia.player.app.conf.IAndroidAppContext;

/**
 * Device-owner state of this app, through the DevicePolicyManager.
 */
public class DeviceAdminHelper {

    /**
     * Clearing the device owner needs API 21.
     */
    public static boolean isDeviceOwnerSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * Gives up the device owner role; throws SecurityException when this app is not the owner.
     */
    @SuppressWarnings("deprecation")
    public static void clearDeviceOwner(IAndroidAppContext appContext) {
        Context context = appContext.getContext();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.clearDeviceOwnerApp(context.getPackageName());
    }
}
