/*
 * Reports the Android API level of the running device.
 */
package com.evbetia.util;

import android.os.Build;

public class OsUtil {

    public static int getAndroidSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
