/*
 * Checks whether a newer app version should be installed and, if so, downloads and installs it.
 * Background runs go through run(), while checkInteractively runs a forced check that shows its
 * messages and reinstalls an equal version. A static flag allows only one check at a time across
 * all instances. The target version comes from the shared store, where "latest" is resolved by
 * fetching an OS-override file and falling back to a versions file. That version is compared with
 * the installed one, then turned into an APK name and URL. Download failures are counted per
 * instance so that repeated errors are not always shown.
 */
package com.evbetia.player.app.upgrade;

import android.content.Context;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.MessageDisplay;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.upgrade.models.OsOverridesResponse;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeChecker implements Runnable {

    /**
     * The flag is static, so a second check from any instance is rejected with a warning rather
     * than run alongside the first.
     */
    private static final AtomicBoolean isUpdateRunning = new AtomicBoolean(false);
    /**
     * Compares version numbers part by part after replacing "-SNAPSHOT" with "-0". For example,
     * "1.10.0" against "1.9.2" gives 10-9=1, so it is newer. "1.2.3-SNAPSHOT" splits to [1,2,3,0]
     * and "1.2.3" to [1,2,3]; the common parts tie, so the longer one wins with 4-3=1. A
     * non-numeric part throws NumberFormatException.
     */
    private static final Comparator<String> VERSION_COMPARATOR = (String v1, String v2) -> {
        String[] arr1 = v1.replace("-SNAPSHOT", "-0").split("[\\.\\-]+");
        String[] arr2 = v2.replace("-SNAPSHOT", "-0").split("[\\.\\-]+");
        for (int i = 0, e = Math.min(arr1.length, arr2.length); i < e; i++) {
            int n = Integer.parseInt(arr1[i]) - Integer.parseInt(arr2[i]);
            if (n != 0) {
                return n;
            }
        }
        return arr1.length - arr2.length;
    };

    private final IAndroidAppContext appContext;
    private final MessageDisplay<Context> toast;
    private final ObjectLogger logger;

    /**
     * Counts consecutive download failures. It is reset on success and on any install-stage error,
     * and is used only to decide whether to show the error.
     */
    private int downloadFailCount = 0;
    /**
     * Holds the previously downloaded APK and is handed back to downloadApk so that a file with
     * the same path that still exists is reused.
     */
    private File lastApkFile = null;

    public UpgradeChecker(IAndroidAppContext appContext) {
        this.appContext = appContext;
        this.toast = appContext.createMessageDisplay(appContext.getContext(), this);
        this.logger = new ObjectLogger(appContext.getLogger(), this);
        this.logger.debug("os support upgrade url " + appContext.getSharedStore().getStaticUpgradeVersionsSupportFile());
        this.logger.debug("upgrade url " + appContext.getSharedStore().getStaticUpgradeVersionsFile());
    }

    /**
     * onComplete always reaches the UI thread, because invokeUpdate catches every throwable and
     * also returns when another check is already running.
     */
    public void checkInteractively(Runnable onComplete) {
        new Thread(() -> {
            invokeUpdate(true);
            //complete call on UI Thread
            appContext.runOnUIThread(() -> {
                onComplete.run();
            });
        }, "InteractiveUpgrade").start();
    }

    @Override
    public void run() {
        // A background check shows most messages only when forced, and it skips a version equal to
        // the installed one.
        invokeUpdate(false);
    }

    private void invokeUpdate(boolean force) {
        // compareAndSet claims the flag atomically, and only the call that claimed it resets it in
        // the finally block.
        if (isUpdateRunning.compareAndSet(false, true)) {
            try {
                runUpdate(force);
            } catch (Throwable x) {
                //should never happen
                toast.warn.show("Unexpected upgrade error", x);
            } finally {
                isUpdateRunning.set(false);
            }
        } else {
            toast.warn.show("An upgrade is already running");
        }
    }

    private void runUpdate(boolean forceCheck) {

        String upgradeVersion = appContext.getSharedStore().getUpgradeVersion();
        // An "off" or blank setting disables upgrades. Any other value is either "latest" or a
        // concrete version string.
        if ("off".equals(upgradeVersion) || StringUtils.isBlank(upgradeVersion)) {
            toast.debug.showIf("Upgrade is off", forceCheck);
            return;
        }
        // If the device cannot install updates, this warns and stops before anything is fetched.
        if (UpgradeHelper.notifyIfUnsupported(appContext)) {
            return;
        }

        String localVersion = AndroidUtil.getApplicationVersion(appContext.getContext());
        if ("latest".equals(upgradeVersion)) {
            try {
                // A fetch or parse error ends the check, and the error is shown only for an
                // interactive check.
                upgradeVersion = loadUpgradeVersion(forceCheck);
            } catch (Exception e) {
                toast.warn.showIf("Failed to get the latest version: " + e.getMessage(), e, forceCheck);
                return;
            }
        }

        // An unparsable version throws here and is reported by invokeUpdate as an unexpected
        // upgrade error.
        int result = VERSION_COMPARATOR.compare(localVersion, upgradeVersion);
        if (result >= 0) {
            toast.debug.showIf(String.format("Up to date: %s (remote is %s)", localVersion, upgradeVersion), forceCheck);
            // A background check stops when the versions are equal or the local one is newer. An
            // interactive check stops only when the local version is newer (result > 0), so an
            // equal version is downloaded again.
            if (!forceCheck || result != 0) {
                return;
            }// else -- do download
            toast.warn.show(String.format("Updating the same version for interactive check (background updates will skip such version"));
        }

        // For example, a release build that is not brandless, with version 2.5.1, gives
        // "evbetia-rel-2.5.1.apk". This name is appended directly to the upgrade server string.
        String fileName = (appContext.getEnvConf().isBrandless() ? "signage" : "evbetia") +
            (appContext.getEnvConf().isDebug() ? "-dev-" : "-rel-") + upgradeVersion + ".apk";
        String apkUrl = appContext.getSharedStore().getStaticUpgradeServer() + fileName;

        downloadAndInstall(fileName, apkUrl, forceCheck);
    }

    private String loadUpgradeVersion(boolean forceCheck) throws IOException, JSONException {
        logger.trace("checking for new version");

        // An interactive check waits 8 s per request, while a background check allows 20 s.
        final int timeout = forceCheck ? 8000 : 20000;
        final SharedStore ss = appContext.getSharedStore();
        final String supportVersion = fetchSupportVersion(timeout, ss.getStaticUpgradeVersionsSupportFile());
        // An override version for the running OS takes precedence, and the versions file's
        // "latest" is used only when no override is found.
        return supportVersion == null ? fetchLatestVersion(timeout, ss.getStaticUpgradeVersionsFile()) : supportVersion;
    }

    private String fetchSupportVersion(int timeout, String staticUpgradeVersionsSupportFile) throws IOException {
        final String versionsSupportFileContent = Http.fetchString(new URL(staticUpgradeVersionsSupportFile), timeout);
        // A bad support file only yields null here, so the check falls back to the latest version.
        // A failed fetch still throws to the caller.
        String overrideVersion = parseAndFindOsOverridesVersion(versionsSupportFileContent);
        logger.info("versionsSupportFileContent: " + versionsSupportFileContent);
        logger.info("overrideVersion: " + overrideVersion);
        return overrideVersion;
    }

    private String parseAndFindOsOverridesVersion(String versionsSupportFileContent) {
        try {
            // Looks up an override for the device's Android SDK level; null means no override
            // applies.
            return new Gson().fromJson(versionsSupportFileContent, OsOverridesResponse.class).tryGetOsOverridesVersion(OsUtil.getAndroidSdkInt());
        } catch (Exception e) {
            logger.error("Can not parse osOverrides: " + versionsSupportFileContent, e);
        }
        return null;
    }

    private String fetchLatestVersion(int timeout, String staticUpgradeVersionsFile) throws IOException, JSONException {
        return readLatestVersion(Http.fetchString(new URL(staticUpgradeVersionsFile), timeout));
    }

    private String readLatestVersion(final String content) throws JSONException {
        // The content must be a JSON object with a string "latest"; a missing key or invalid JSON
        // throws JSONException.
        return new JSONObject(content).getString("latest");
    }

    private void downloadAndInstall(String fileName, String apkUrl, boolean forceCheck) {
        try {
            toast.info.showIf("Downloading remote version " + fileName, forceCheck);
            downloadAndInstallApk(fileName, apkUrl, appContext);

            downloadFailCount = 0;
        } catch (UpgradeHelper.DownloadException de) {
            String message = String.format("Upgrade download error from %s, %s", apkUrl, de.getMessage());
            // show on the first failure, after repeated failures, in debug or on interactive check
            boolean showToast = ++downloadFailCount == 1 || downloadFailCount > 2 * 12 || appContext.getEnvConf().isDebug() || forceCheck;
            toast.error.showIf(message, de, showToast);
        } catch (Exception ex) {
            // An install-stage error restarts the download count and is always shown.
            downloadFailCount = 0;
            String message = String.format("Upgrade install error %s: %s", fileName, ex.getMessage());
            toast.error.show(message, ex);
        }
    }

    private void downloadAndInstallApk(String fileName, String apkUrl, IAndroidAppContext appContext) throws Exception {
        // check if not supported - throw exception
        if (!UpgradeHelper.isAutoUpdateSupported(appContext.getContext())) {
            // The check runs before the download, so an unsupported build never fetches the APK.
            throw new UpgradeHelper.InstallException("Upgrade is not supported");
        }
        // download
        lastApkFile = UpgradeHelper.downloadApk(fileName, apkUrl, appContext, lastApkFile);
        // show message if started
        final String msg = "Installing upgrade " + fileName;
        appContext.getLogger().info("downloadAndInstallApk", msg);
        appContext.displaySystemMessage(null, msg, 0xFFFB9101);

        // invoke installation
        UpgradeHelper.installApk(lastApkFile, appContext);
        // Reached only if installApk returns normally instead of throwing.
        appContext.getLogger().warn("installApk", "finished upgrade (unexpected)");
    }

}
