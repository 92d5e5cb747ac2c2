package com.evbetia.player.app.services.webserver;

import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AppContext;

/**
 * Passes WebServerParams to EvbetiaWebServerService as the "PORT", "USE_TLS" and
 * "TLS_KEYSTORE_PASSWORD" extras of its work intent.
 */
public class EvbetiaWebServerServiceClient implements IEvbetiaWebServerServiceClient {

    @Override
    public void startWebServerService(Context context, WebServerParams params) {
        Intent intent = new Intent(context, EvbetiaWebServerService.class);
        intent.putExtra("PORT", params.getPort());
        intent.putExtra("USE_TLS", params.getUseTls());
        intent.putExtra("TLS_KEYSTORE_PASSWORD", params.getKeystorePassword());
        EvbetiaWebServerService.enqueueWork(context, intent);
    }

    @Override
    public void stopWebServerService(Context context) {
        EvbetiaWebServerService.stopWork();
    }

    /**
     * A disabled server stays stopped, so changing a server setting does not switch it on.
     */
    @Override
    public void restartWebServer(Context context, WebServerParams params) {
        stopWebServerService(context);
        if (AppContext.getInstance().getSharedStore().getPrefWebServerEnabled()) {
            startWebServerService(context, params);
        }
    }
}
