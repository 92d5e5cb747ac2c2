package com.evbetia.player.app.conf;

import org.apache.commons.lang3.StringUtils;

/**
 * The selected server profile: the value of the preference "serverConfiguration", which is the
 * server base URL (empty: no server).
 */
public class EnvProfileConf {

    public final String preferenceValue;
    public final EnvProfile envProfile;

    public EnvProfileConf(String preferenceValue) {
        this.preferenceValue = preferenceValue == null ? "" : preferenceValue.trim();
        this.envProfile = new EnvProfile(StringUtils.trimToNull(preferenceValue));
    }

    /**
     * Identity of the profile sent to the server; null when no server is set.
     */
    public static class EnvProfile {
        public final String profileId;

        EnvProfile(String profileId) {
            this.profileId = profileId;
        }
    }
}
