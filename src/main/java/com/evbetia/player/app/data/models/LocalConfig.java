package com.evbetia.player.app.data.models;

/**
 * Content of the local configuration file, read with Gson:
 * {"screenKey": "...", "parametersKey": "...", "parametersName": "..."}.
 */
public class LocalConfig {

    private String screenKey;
    private String parametersKey;
    private String parametersName;

    public String getScreenKey() {
        return screenKey;
    }

    public String getParametersKey() {
        return parametersKey;
    }

    public String getParametersName() {
        return parametersName;
    }
}
