package com.evbetia.player.model.propstore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.script.ValueTree;

import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Content parameters chosen by the parameter key entered on the player (the parameter name is its
 * label). The name and key go with every screen request; the server answers with the values for
 * that key as a JSON object in a response header. They are applied after the screen download and
 * published as the "@params" content parameter.
 */
public class ScreenPropService {
    public static final String HEADER_PARAMS_NAME = "X-Content-Params-Name";
    public static final String HEADER_PARAMS_KEY = "X-Content-Params-Key";
    public static final String HEADER_PARAMS_VALUES = "X-Content-Params";

    private final String screenKey;
    private final String paramName;
    private final String paramKey;
    private final ValueTree params = new ValueTree();
    private volatile String receivedValues;
    private volatile String error;

    public ScreenPropService(IAppContext appContext, String screenKey, String paramName, String paramKey,
                             Map<String, ValueTree> contentParameters) {
        this.screenKey = screenKey;
        this.paramName = paramName;
        this.paramKey = paramKey;
        if (isActive()) {
            contentParameters.put("@params", params);
        }
    }

    public boolean isActive() {
        return StringUtils.isNotBlank(paramKey);
    }

    /**
     * Returns the last error and clears it; null when there was none.
     */
    public String resetError() {
        String last = error;
        error = null;
        return last;
    }

    public void addScreenHeaders(HttpURLConnection conn) {
        if (isActive()) {
            conn.setRequestProperty(HEADER_PARAMS_NAME, StringUtils.defaultString(paramName));
            conn.setRequestProperty(HEADER_PARAMS_KEY, paramKey);
        }
    }

    public void processScreenHeaders(HttpURLConnection conn) {
        String values = conn.getHeaderField(HEADER_PARAMS_VALUES);
        if (values != null) {
            receivedValues = values;
        }
    }

    /**
     * Applies the values received with the last screen response, replacing the previous ones.
     */
    public void performUpdate() {
        String values = receivedValues;
        if (values == null) {
            return;
        }
        receivedValues = null;
        try {
            JsonObject json = JsonParser.parseString(values).getAsJsonObject();
            params.lockWrite();
            try {
                params.setJson(json, true);
            } finally {
                params.unlockWrite();
                params.commitChanges();
            }
        } catch (Exception e) {
            error = "Screen '" + screenKey + "': values of " + paramName + " '" + paramKey + "' could not be read: " + e.getMessage();
        }
    }
}
