package com.evbetia.player.app.report.data;

import com.google.gson.annotations.Expose;

/**
 * One custom key/value pair entered in the settings, stored as JSON under "customExtraInfo".
 */
public class ExtraValuePlayerInfoModel {

    @Expose
    private String key;

    @Expose
    private String value;

    public ExtraValuePlayerInfoModel(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
