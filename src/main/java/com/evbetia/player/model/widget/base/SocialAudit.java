package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.SocialAuditItemModel;

import java.util.Collections;
import java.util.List;

/**
 * Audit states of social media posts, as published by the current screen.
 */
public class SocialAudit {
    private static volatile List<SocialAuditItemModel> socialAuditItems = Collections.emptyList();

    /**
     * Replaces the published items; null clears them.
     */
    public static void setSocialAuditItems(List<SocialAuditItemModel> items) {
        socialAuditItems = items != null ? Collections.unmodifiableList(items) : Collections.<SocialAuditItemModel>emptyList();
    }
}
