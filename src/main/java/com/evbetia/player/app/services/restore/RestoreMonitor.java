package com.evbetia.player.app.services.restore;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;

/**
 * Inactivity countdown of ViewerRestoreService. When the start-on-inactivity interval passes with
 * no restartDelayInterval() call, the viewer is brought to the front and the monitor is cancelled
 * through the client (the viewer starts it again when it leaves the screen).
 */
public class RestoreMonitor {

    private final Context context;
    private final ViewerRestoreService.IViewerRestoreClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable restoreViewer = this::restoreViewer;

    public RestoreMonitor(Context context, ViewerRestoreService.IViewerRestoreClient client) {
        this.context = context;
        this.client = client;
    }

    public void start() {
        restartDelayInterval();
    }

    public void stop() {
        handler.removeCallbacks(restoreViewer);
    }

    /**
     * Starts the countdown again; the interval is read each time, so a changed setting applies.
     */
    public void restartDelayInterval() {
        handler.removeCallbacks(restoreViewer);
        handler.postDelayed(restoreViewer, AppContext.getInstance().getSharedStore().getStartOnInactivityInterval());
    }

    private void restoreViewer() {
        AppContext.logger().info(this, "no user interaction, restoring the viewer");
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
        client.restoreMonitorCancel(context);
    }
}
