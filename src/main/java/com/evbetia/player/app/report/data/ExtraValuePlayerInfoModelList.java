package com.evbetia.player.app.report.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson root of the custom key/value pairs.
 */
public class ExtraValuePlayerInfoModelList {

    @Expose
    private List<ExtraValuePlayerInfoModel> list = new ArrayList<>();

    /**
     * Never null, also when the parsed JSON holds "list": null.
     */
    public List<ExtraValuePlayerInfoModel> getList() {
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }
}
