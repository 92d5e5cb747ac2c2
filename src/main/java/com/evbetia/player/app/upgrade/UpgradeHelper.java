/*
 * Provides static helpers that decide whether the app may upgrade itself, download the APK into
 * the cache directory, and install it through a root shell. Support needs the build to allow it,
 * root access to be given and background launch to be permitted. getUnsupportedReason checks the
 * same three conditions in the same order and names the first one that fails. Installation writes
 * a script that runs pm install and then am start on the new package's startup activity. Restart
 * markers are stored in the runtime store before the script runs and are rolled back in a finally
 * block. Downloaded files and the script share a name prefix in the cache.
 */
package com.evbetia.player.app.upgrade;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.AppPropertyStoreHelper;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.MessageDisplay;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.shell.RootShellHelper;
import com.stericson.RootTools.RootTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class UpgradeHelper {

    private static final Object TAG = UpgradeHelper.class;
    private static final ILogger APP_LOGGER = AppContext.logger();
    private static final ObjectLogger logger = new ObjectLogger(APP_LOGGER, TAG);

    // marker files
    static final String NV_INSTALL_PREFIX = "nv-install_";
    /**
     * Matches any file name that starts with the prefix, so downloaded APKs and the invoke script
     * fall under the same pattern.
     */
    static final Pattern NV_INSTALL_PATTERN = Pattern.compile(NV_INSTALL_PREFIX + ".*");
    private static final String INSTALLER_ADB = "adb";
    private static final String INSTALLER_PACKAGE_INSTALLER_NOUGAT = "com.google.android.packageinstaller";
    private static final String INSTALLER_PACKAGE_INSTALLER_NOUGAT2 = "com.android.packageinstaller";

    /**
     * This runtime-store flag is set just before the install script runs so the next start can see
     * it was an upgrade restart. It is cleared again once the install call returns or throws.
     */
    public static final AppPropertyStoreHelper.AppBoolProperty IS_UPGRADE_RESTART = new AppPropertyStoreHelper.AppBoolProperty(IAndroidAppContext::getRuntimeStore, "isUpgradeRestart", UpgradeHelper.class.getSimpleName() + ".IS_UPGRADE_RESTART");
    /**
     * Records the version that was running before the upgrade, and is empty by default.
     */
    static final AppPropertyStoreHelper.AppProperty<String> UPGRADED_FROM_VERSION = new AppPropertyStoreHelper.AppProperty<>(IAndroidAppContext::getRuntimeStore, "upgradedFromVersion", String.class, "", UpgradeHelper.class.getSimpleName() + ".UPGRADED_FROM_VERSION");

    /**
     * DOTALL lets the match span multi-line shell output. Group 1 captures a token such as
     * INSTALL_FAILED_INVALID_APK or INSTALL_PARSE_FAILED_NOT_APK.
     */
    private static final Pattern INSTALL_FAILED_PATTERN = Pattern.compile(".*(INSTALL_[\\S]*FAILED[\\S]*).*", Pattern.DOTALL);

    /**
     * Returns true when the installer is blank, starts with the app's own package name, is adb, or
     * is one of the two system package installers. Any exception yields false.
     */
    public static boolean isInstalledManually(Context ctx) {
        try {
            String selfPkg = ctx.getPackageName();
            String installerPkg = ctx.getPackageManager().getInstallerPackageName(selfPkg);
            // from anywhere but package name / adb
            if (StringUtils.isBlank(installerPkg) || installerPkg.startsWith(selfPkg) || INSTALLER_ADB.equals(installerPkg) || INSTALLER_PACKAGE_INSTALLER_NOUGAT.equals(
                installerPkg) || INSTALLER_PACKAGE_INSTALLER_NOUGAT2.equals(installerPkg)) {
                return true;
            }
        } catch (Throwable ignore) {
        }
        return false;
    }

    public static boolean isAutoUpdateSupported(Context ctx) {
        isInstalledManually(ctx);
        // auto update is not supported on this build
        return false;
    }

    public static boolean canInstallUpdates(Context ctx) {
        // The && short-circuits, so the root and background-launch checks run only when the build
        // supports upgrades.
        return isAutoUpdateSupported(ctx) && canInstallAsRoot() && AndroidUtil.canBackgroundLaunch(ctx);
    }


    public static String getUnsupportedReason(Context ctx) {
        if (!isAutoUpdateSupported(ctx)) {
            return "Not supported on this build";
        } else if (!canInstallAsRoot()) {
            return "Device is not rooted";
        } else if (!AndroidUtil.canBackgroundLaunch(ctx)) {
            return "No background launch permission";
        } else {
            return "Supported";
        }
    }

    private static boolean canInstallAsRoot() {
        return RootTools.isAccessGiven();
    }

    public static boolean notifyIfUnsupported(IAndroidAppContext appContext) {
        Context ctx = appContext.getContext();
        boolean canInstallUpdates = UpgradeHelper.canInstallUpdates(ctx);
        if (!canInstallUpdates) {
            MessageDisplay<Context> upgradeError = appContext.createMessageDisplay(ctx, TAG);
            upgradeError.warn.show("upgrade is ON but is not supported (" + UpgradeHelper.getUnsupportedReason(appContext.getContext()) + ")");
        }
        // The result is inverted: true means unsupported, and tells the caller to stop.
        return !canInstallUpdates;
    }

    public static File downloadApk(String fileName, String apkUrl, IAndroidAppContext appContext, File lastApkFile) throws DownloadException, IOException, InterruptedException {
        File cacheDir = appContext.getContext().getCacheDir();
        File apkFile = new File(cacheDir, NV_INSTALL_PREFIX + fileName);

        // The cached file is reused only when it has the same path as the previous download and
        // still exists. The name embeds the version, so a different version gets a new path.
        if (apkFile.equals(lastApkFile) && lastApkFile.exists()) {
            logger.debug("using existing upgrade " + apkFile);
        } else {
            if (lastApkFile != null) {
                logger.trace("last apk differs " + lastApkFile + " exists: " + lastApkFile.exists());
            } else {
                logger.trace("no last apk");
            }
            FileUtil.deleteFiles(cacheDir, new String[]{"apk", "aab"}, NV_INSTALL_PATTERN);

            // start download if required
            logger.debug("downloading upgrade to " + apkFile);
            // download
            try (final OutputStream out = new BufferedOutputStream(new FileOutputStream(apkFile))) {
                // Any failure here, including a bad URL or the 20 s timeout, is wrapped as
                // DownloadException. This lets the checker throttle the message instead of
                // treating it as an install error.
                Http.fetch(new URL(apkUrl), out, 20000);
            } catch (Exception ex) {
                throw new DownloadException(ex);
            }
            // finally make sure it exists and is readable
            if (!apkFile.exists()) {
                throw new DownloadException("file does not exist after download");
            }
            // Runs only for a fresh download; a reused file keeps whatever mode it had before.
            RootShellHelper.chmod(logger, apkFile, "744");
        }
        return apkFile;
    }

    public static void installApk(File apkFile, IAndroidAppContext appContext) throws Exception {
        installApkAsRoot(appContext, apkFile);
    }

    public static boolean clearIsUpgradeRestart(IAndroidAppContext appContext) {
        // && binds tighter than ||, so a fast restart with no recorded previous version also
        // counts as an upgrade restart. The flag is cleared first, in every case.
        return IS_UPGRADE_RESTART.clear(appContext) || appContext.getAppRuntimeProperties().isFastRestart() && StringUtils.isEmpty(UPGRADED_FROM_VERSION.get(appContext));
    }

    private static void installApkAsRoot(IAndroidAppContext appContext, File f) throws Exception {
        logger.info("installing as root");
        PackageInfo apkInfo = appContext.getContext().getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), 3);
        String appPackageName = apkInfo.packageName;

        // create start script
        File tmpScriptFile = new File(appContext.getContext().getCacheDir(), NV_INSTALL_PREFIX + "invoke.sh");

        String installCmd = "pm install";
        // The -r and -d options are always passed. -t is added only when the env setting
        // "upgrade.install.allowTest" is true.
        boolean allowTestPackages = AppContext.getInstance().getSharedStore().getEnvConf().getBool("upgrade.install.allowTest", false);
        if (allowTestPackages) {
            installCmd += " -r -d" + " -t";
        } else {
            installCmd += " -r -d";
        }
        installCmd += " " + f.getAbsolutePath();

        // Picks the first activity whose name ends with the startup activity's simple name.
        // CollectionsKt.first throws if none matches.
        ActivityInfo main = CollectionsKt.first(CollectionsKt.filter(Arrays.asList(apkInfo.activities), x -> x.name.endsWith(App.getStartupActivity().getSimpleName())));
        // For example, package com.x with activity com.x.Main gives "am start com.x/com.x.Main".
        String startCmd = "am start " + main.packageName + "/" + main.name;

        // builds script
        FileUtils.writeStringToFile(tmpScriptFile,
            String.format("log -t '%s' 'upgrade invoke %s'", appPackageName, installCmd) + " && " + //
            installCmd + //
            String.format(" && log -t '%s' 'upgrade start %s'", appPackageName, startCmd) + //
            " && " + startCmd);

        // A failure here is only logged, and the script is still passed to the root shell.
        if (!tmpScriptFile.setExecutable(true, false)) {
            logger.warn("failed to set upgrade script as executable");
        }

        // save app state
        boolean hasFastRestart = appContext.getAppRuntimeProperties().isFastRestart();
        // A restart is pending when auto-start is enabled or a player is currently active.
        boolean isRestartPending = appContext.getSharedStore().isAutoStart() || appContext.getCurrentPlayer() != null;

        // wait a moment before installing
        try {
            Thread.sleep(1000);

            if (isRestartPending) {
                // Fast restart is turned on before installing. The finally block turns it off
                // again only if it was off before this call.
                appContext.getAppRuntimeProperties().setFastRestart();
            }
            // everything is set - mark restart as upgraded version
            IS_UPGRADE_RESTART.set(appContext, true);
            // Saved before the script runs, while the old version is still the one reported by the
            // package manager.
            UPGRADED_FROM_VERSION.set(appContext, AndroidUtil.getApplicationVersion(appContext.getContext()));

            // call to install
            Pair<Integer, String> result = RootShellHelper.invokeCommand(logger, tmpScriptFile.getAbsolutePath());
            // the output may report a failure even with a zero exit code
            Matcher matcher = INSTALL_FAILED_PATTERN.matcher(result.second);
            boolean isError = matcher.matches();
            if (result.first != 0 || isError) {
                // For example, output "Failure [INSTALL_FAILED_INVALID_APK]" gives detail "error:
                // INSTALL_FAILED_INVALID_APK". A non-zero exit without a matching token reports
                // the full output.
                String detail = isError && !StringUtils.isEmpty(matcher.group(1)) ? "error: " + matcher.group(1) : result.second;
                throw new InstallException(String.format("Upgrade install has failed: code %d, %s", result.first, detail));
            }
            // the app is still running, so installation has failed without any apparent error
            throw new InstallException(String.format("Upgrade has failed to apply, code:%s, output: %s", result.first, result.second));
        } finally {
            // Runs on every exit from the try block. It undoes the fast restart this method set
            // and clears the upgrade flag, but UPGRADED_FROM_VERSION keeps its value.
            if (isRestartPending && !hasFastRestart) {
                appContext.getAppRuntimeProperties().clearFastRestart();
            }
            IS_UPGRADE_RESTART.clear(appContext);
        }
    }

    /**
     * Used by {@link #downloadApk(String, String, IAndroidAppContext, File)}
     * when not succeeded to download apk file
     */
    public static class DownloadException extends Exception {
        public DownloadException(String msg) {
            super(msg);
        }
        public DownloadException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Used when an upgrade can not be installed
     */
    public static class InstallException extends Exception {
        public InstallException(String detailMessage) {
            super(detailMessage);
        }
        public InstallException(Throwable cause) {
            super(cause);
        }
    }
}
