package com.evbetia.player.app.services.restore;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Accessibility service that reports every user interaction to ViewerRestoreService as the local
 * broadcast USER_INTERACTION_ACTION. Used when overlays cannot be drawn.
 */
public class UserInteractionListenerService extends AccessibilityService {

    private static volatile boolean serviceRunning;

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        serviceRunning = true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ViewerRestoreService.USER_INTERACTION_ACTION));
    }

    @Override
    public void onInterrupt() {
        // gives no feedback, so there is nothing to interrupt
    }

    @Override
    public void onDestroy() {
        serviceRunning = false;
        super.onDestroy();
    }
}
