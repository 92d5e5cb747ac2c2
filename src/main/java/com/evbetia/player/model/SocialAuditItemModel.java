/*
 * Gson-mapped record of one social audit entry; ScreenModel keeps a list of these and publishes
 * them to SocialAudit during preload.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;

public class SocialAuditItemModel {

    @Expose
    public String itemId;
    @Expose
    public String itemType;
    @Expose
    public String key;
    @Expose
    public String creativeKey;
    @Expose
    public String auditStatus;
    @Expose
    public Long modified;
    @Expose
    public Long itemCreationTime;

}
