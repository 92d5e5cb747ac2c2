/*
 * Gson-mapped settings holding an enabled flag and an impression key.
 */
package com.evbetia.player.model.base;

import com.google.gson.annotations.Expose;

public class ImpressionReportConf {
    @Expose
    public boolean enabled;
    @Expose
    public String impressionKey;

}
