package com.evbetia.player.app.widgets;

import android.os.Environment;
import android.text.TextUtils;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.data.models.LocalConfig;
import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Reads the local configuration file (JSON, see LocalConfig) from the folder chosen in the settings,
 * a path under the external storage root.
 */
public class LocalConfigurationManager {

    static final String LOCAL_CONFIG_FILE = "config.json";

    /**
     * The local configuration, or null when no folder is set, the file is missing or unreadable.
     */
    public static LocalConfig checkAndGetLocalConfigWithCustomPath() {
        String path = AppContext.getInstance().getSharedStore().getLocalConfigPath();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path, LOCAL_CONFIG_FILE);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new Gson().fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), LocalConfig.class);
        } catch (Exception ex) {
            AppContext.logger().warn(LocalConfigurationManager.class, "can't read local config " + file + ": " + ex);
            return null;
        }
    }
}
