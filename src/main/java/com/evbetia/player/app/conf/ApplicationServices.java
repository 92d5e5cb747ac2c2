package com.evbetia.player.app.conf;

import android.content.Context;

import com.evbetia.player.app.services.restore.ViewerRestoreService;

/**
 * App-wide background services.
 */
public class ApplicationServices {

    private final GuardMonitor guardMonitor = context -> ViewerRestoreService.getRuntimeClient().restoreMonitorCancel(context);

    /**
     * The monitor that restores the viewer after inactivity (ViewerRestoreService).
     */
    public GuardMonitor getGuardMonitor() {
        return guardMonitor;
    }

    public interface GuardMonitor {
        void guardMonitorStop(Context context);
    }
}
