/*
 * Keeps a RestoreMonitor running inside a sticky service and restarts its delay countdown whenever
 * user activity is seen. Activity reaches it in two ways: through an invisible 1x1 overlay window
 * that watches outside touches, when overlays may be drawn, or through local
 * USER_INTERACTION_ACTION broadcasts caught by the receiver registered in onCreate. Callers drive
 * the service only through the static runtime client, which sends START or CANCEL intents to
 * onStartCommand. startMonitor builds the monitor at most once, and stopMonitor clears both the
 * monitor and the overlay.
 */
package com.evbetia.player.app.services.restore;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.AndroidUtil;
import com.powerportalz.android.player.R;

/*
    When the overdraw permission is unavailable,
    UserInteractionListenerService is relied on to catch user interaction events.
 */
public class ViewerRestoreService extends Service {

    /**
     * Private action names, so START and CANCEL intents are built only by the nested client and
     * read back in onStartCommand.
     */
    private static final String RESTORE_VIEW_MONITOR_START = "RESTORE_VIEW_MONITOR_START";
    private static final String RESTORE_VIEW_MONITOR_CANCEL = "RESTORE_VIEW_MONITOR_CANCEL";
    /**
     * One shared client, handed out by getRuntimeClient and also passed to every RestoreMonitor
     * this service creates.
     */
    private static IViewerRestoreClient runtimeClient = new RestoreMonitorRuntimeClient();

    /**
     * The same id is used for the foreground notification and for the error notifications raised
     * in startMonitor.
     */
    private static final int serviceId = 10005;

    public static IViewerRestoreClient getRuntimeClient() {
        return runtimeClient;
    }

    private static final int serviceIcon = R.drawable.guardmonitor;

    private static final String serviceTag = ViewerRestoreService.class.getName();

    /**
     * Non-null only while the overlay view has been handed to the WindowManager; stopMonitor
     * removes it and resets it to null.
     */
    private FrameLayout touchLayout;

    /**
     * Null means no monitor is running. startMonitor checks this to avoid a second start, and the
     * touch and broadcast paths check it before restarting the countdown.
     */
    private RestoreMonitor restoreMonitor;

    public static final String USER_INTERACTION_ACTION = "USER_INTERACTION_ACTION";

    private static final IntentFilter userInteractionIntentFilter = new IntentFilter(USER_INTERACTION_ACTION);

    /**
     * Any broadcast matching the USER_INTERACTION_ACTION filter counts as activity, whichever path
     * started the monitor.
     */
    private BroadcastReceiver userActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartDelayCountdown();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Android passes a null intent when it restarts a START_STICKY service, so that case is
     * treated as a start. An unknown action does nothing, but the service still stays sticky.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we get killed, after returning from here, restart
        if (intent != null) {
            String action = intent.getAction();
            AppContext.logger().debug(this, "Received " + action);
            if (RESTORE_VIEW_MONITOR_START.equals(action)) {
                // Foreground is entered before the monitor is built, so the notification appears
                // even when monitor start then fails.
                startForeground("");
                startMonitor();
            } else if (RESTORE_VIEW_MONITOR_CANCEL.equals(action)) {
                stopMonitor();
                stopSelf();
            }
        } else {
            startForeground("");
            startMonitor();
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppContext.logger().trace(this, "onCreate");

        // Registered once per service instance and unregistered in onDestroy through the same
        // LocalBroadcastManager singleton.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(userActivityReceiver, userInteractionIntentFilter);
    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        stopMonitor();

        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(userActivityReceiver);

        AppContext.logger().trace(this, "onDestroy");
    }

    //================================================= RestoreMonitor callbacks ===========================================

    private final static int APPLICATION_OVERLAY_LAYOUT_TYPE = 2038;

    /**
     * Does nothing while no monitor exists, so activity before a start or after a stop is ignored.
     */
    private void restartDelayCountdown() {
        if(restoreMonitor != null) {
            restoreMonitor.restartDelayInterval();
        }
    }

    //================================ Running in FG ========================================

    private synchronized void startForeground(String text) {

        // Below API 26 no foreground notification is posted. Errors are logged rather than thrown,
        // so startMonitor still runs after a failure.
        if (AndroidAppContext.isSdk26Plus()) {
            try {
                startForeground(serviceId,
                        AndroidAppContext.buildNotification(getApplicationContext(), serviceIcon, "Signage Restore", text, false));
            } catch (Throwable e) {
                AppContext.logger().warn(ViewerRestoreService.class, "startForeground error", e);
            }
        }
    }

    //================================ Start/stop listening and overlaying ========================================
    @SuppressLint("ClickableViewAccessibility")
    private void startMonitor() {
        AppContext.logger().debug(ViewerRestoreService.class, "startMonitor");

        if (restoreMonitor == null) {

            // Three outcomes: use the overlay when drawing is allowed, otherwise rely on the
            // listener service's broadcasts, otherwise report an error and leave the monitor null.
            if (AndroidUtil.canDrawOverlay(getBaseContext())) {
                //=== invisible 1x1 overlay watching outside touches

                touchLayout = new FrameLayout(this);
                // With FLAG_WATCH_OUTSIDE_TOUCH the tiny window receives outside-touch events.
                // Returning false leaves them unconsumed. The null check matters because the
                // monitor is created only after addView and may be cleared by stopMonitor.
                touchLayout.setOnTouchListener((v, event) -> {
                    if (restoreMonitor != null) {
                        restoreMonitor.restartDelayInterval();
                    }
                    return false;
                });

                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                // The window is 1x1 and translucent. It is not focusable, so key input stays with
                // the app in front.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        1,
                        1,
                        getLayoutType(),
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                // addView comes first, so a denied overlay throws BadTokenException before any
                // monitor exists, and a later START can try again.
                try {
                    wm.addView(touchLayout, params);
                    AppContext.logger().trace(this, "created touchLayout " + System.identityHashCode(touchLayout) + " thread " + Thread.currentThread().getId());
                    restoreMonitor = new RestoreMonitor(getApplicationContext(), runtimeClient);
                    restoreMonitor.start();
                } catch (WindowManager.BadTokenException e) {
                    AppContext.logger().error(this, "insufficient permissions", e);
                    AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId, serviceIcon, "Signage Restore",
                            "Error: no permission granted, toggle restore again", true);
                } catch (Exception e ) {
                    AppContext.logger().error(this, "error starting restore monitor", e);
                    AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId, serviceIcon, "Signage Restore",
                            "Error: " + e.getMessage() , true);
                }
            } else if (UserInteractionListenerService.isServiceRunning()) {
                // rely on user interactionListener service
                restoreMonitor = new RestoreMonitor(getApplicationContext(), runtimeClient);
                // No overlay here; countdown restarts come only from the broadcasts the receiver
                // turns into restartDelayCountdown calls.
                restoreMonitor.start();
            } else {
                // Neither route is available, so nothing is started and restoreMonitor stays null.
                AppContext.logger().error(this, "Overdraw permission is unavailable and UserInteractionListenerService is not running");
                AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId, serviceIcon, "Signage Restore",
                        "Error: no permission granted, toggle restore again", true);
            }
        }
    }

    /**
     * Stops the monitor before detaching the overlay. Removal errors are printed and ignored so
     * the reference is still cleared. It ends by stopping the service on every call.
     */
    private void stopMonitor() {
        if (restoreMonitor != null) {
            restoreMonitor.stop();
            restoreMonitor = null;
        }

        if (touchLayout != null) {
            try {
                WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(touchLayout);
                AppContext.logger().trace(this, "removed touchLayout " + System.identityHashCode(touchLayout) + " thread " + Thread.currentThread().getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            touchLayout = null;
        }

        stopSelf();
    }

    //====================================================== Utils ==========================================

    private static int getLayoutType() {

        // From API 26 overlays must use the application overlay window type; older versions use
        // TYPE_PHONE.
        if (AndroidAppContext.isSdk26Plus()) {
            return APPLICATION_OVERLAY_LAYOUT_TYPE;
        }

        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    //=============================================== Service clients =================================
    private static class RestoreMonitorRuntimeClient implements IViewerRestoreClient {
            /**
             * Cancel is sent without the foreground flag, because that path only stops the monitor
             * and the service.
             */
            @Override
            public void restoreMonitorCancel(Context context) {
                Intent intent = new Intent(context, ViewerRestoreService.class);
                intent.setAction(RESTORE_VIEW_MONITOR_CANCEL);
                startSrv(context, intent, false);
            }

            @Override
            public void restoreMonitorStart(Context context) {

                // The start intent is sent only when the shared store enables start on inactivity;
                // otherwise the call does nothing.
                if(getSharedStore().isStartOnInactivity()) {
                    Intent intent = new Intent(context, ViewerRestoreService.class);
                    intent.setAction(RESTORE_VIEW_MONITOR_START);
                    startSrv(context, intent, true);
                }
            }

        /**
         * Protected and read on each call, so a changed setting is seen at the next start request.
         */
        protected SharedStore getSharedStore() {
            return AppContext.getInstance().getSharedStore();
        }

        private void startSrv(Context context, Intent intent, boolean useForeground) {
            AndroidAppContext.startService(context, intent, useForeground);
        }
    }

    /**
     * Lets callers start or cancel restore monitoring with only a Context, without building
     * intents themselves.
     */
    public interface IViewerRestoreClient {
        void restoreMonitorCancel(Context context);

        void restoreMonitorStart(Context context);
    }

}
