/*
 * Hosts the player's settings screen: it inflates the preference hierarchy from an XML resource
 * into the app's named shared preferences, attaches click and change listeners, and keeps each
 * preference title annotated with its current value. Values reach the rest of the app two ways.
 * Many change listeners write straight through an AndroidPropertyStore. A SharedPreferences
 * listener, registered only between onResume and onPause, reacts to stored keys 50 ms later by
 * refreshing titles and pushing values into the app context. Base titles are cached in
 * preferenceTitles so that appended value text never stacks, and every activity result is
 * forwarded to activityCallbackRouter, which the permission handlers and the keystore picker
 * depend on.
 */
package com.evbetia.player.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.PlayerConfiguration;
import com.evbetia.player.app.log.MessageDisplay;
import com.evbetia.player.app.presentation.ui.SettingsExtraValueActivity;
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient;
import com.evbetia.player.app.services.webserver.WebServerParams;
import com.evbetia.player.app.settings.api.CustomApiSettingsActivity;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.upgrade.UpgradeChecker;
import com.evbetia.player.app.upgrade.UpgradeHelper;
import com.evbetia.player.app.widgets.CacheLocationPreference;
import com.evbetia.player.app.widgets.ColorPreference;
import com.evbetia.player.app.widgets.HourSchedulePreference;
import com.evbetia.player.app.widgets.IDialogClosablePreference;
import com.evbetia.player.app.widgets.ILabeledPreference;
import com.evbetia.player.app.widgets.MultiSelectListPreferenceCustom;
import com.evbetia.player.app.widgets.ServerPreference;
import com.evbetia.player.app.widgets.SimpleFileDialog;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.util.ActivityInvoker;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.DebugInfoUtil;
import com.evbetia.player.util.DeviceAdminHelper;
import com.evbetia.player.util.NetworkUtil;
import com.evbetia.player.util.permissions.AutoStartPermissionHandler;
import com.evbetia.player.util.permissions.RestartOnInactivityPermissionHandler;
import com.evbetia.player.util.permissions.verifier.AppPermissionVerifiers;
import com.powerportalz.android.player.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

/**
 * The whole settings hierarchy lives in one PreferenceActivity that also listens for stored
 * preference changes. The deprecation suppression covers the framework preference API that the
 * class uses throughout.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preference key of the restart-on-inactivity switch. onCreate finds the switch by this key
     * and intercepts its changes, and the permission verifier built there can uncheck it for
     * display only.
     */
    public final static String START_ON_INACTIVITY = "startOnInactivity";

    /**
     * Built lazily on the first updatePrefOnChange call. A change to any of these keys
     * re-validates the whole managed console screen and re-applies its enabled state.
     */
    Set<String> managedConsoleKeys;

    /**
     * Created in onCreate over the same shared preferences name that the preference manager uses.
     * Change listeners write through it, and the web server restart paths read the port, TLS flag
     * and keystore password from it.
     */
    private AndroidPropertyStore propertyStore;

    private final IAndroidAppContext appContext = AndroidAppContext.getInstance();

    /**
     * Dispatches activity results to callbacks registered under string request ids. Both
     * permission handlers and the keystore picker start activities through it, so onActivityResult
     * must keep forwarding to it.
     */
    private final ActivityInvoker.ActivityCallbackRouter activityCallbackRouter = new ActivityInvoker.ActivityCallbackRouter(this);

    /**
     * Used by the startOnInactivity switch listener to request the permission and report back
     * through the router.
     */
    private final RestartOnInactivityPermissionHandler restartOnInactivityHandler = new RestartOnInactivityPermissionHandler(this, appContext, activityCallbackRouter);
    /**
     * Used by the auto-upgrade listener when the app cannot launch from the background, so the
     * permission request runs before installability is checked again.
     */
    private final AutoStartPermissionHandler autoStartPermissionHandler = new AutoStartPermissionHandler(this, appContext, activityCallbackRouter);

    /**
     * Keyed by preference key. The first title seen for a key is kept, so later annotations are
     * built from the base title rather than from an already annotated one.
     */
    private final Map<String,String> preferenceTitles = new HashMap<>(); //store original titles to allow adding configuration information
    /**
     * Offers separate error, warn and success channels, which the auto-upgrade and device owner
     * flows use for their messages.
     */
    private final MessageDisplay<Context> toast = appContext.createMessageDisplay(this, this);

    /**
     * Resolved through Koin on the first getValue() call, so the client is looked up only when a
     * web server start, stop or restart actually happens.
     */
    private final Lazy<IEvbetiaWebServerServiceClient> webServerServiceClient = KoinJavaComponent.inject(IEvbetiaWebServerServiceClient.class);

    /**
     * Assigned at the end of onCreate and run on every onResume, so it must be set before the
     * activity first resumes.
     */
    Runnable verifyPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is pointed at the app's named preferences file before any preference is
        // inflated. As a result the XML preferences read and write the same file as the property
        // store created later. MODE_MULTI_PROCESS asks the framework to reload values that other
        // processes changed.
        PreferenceManager mgr = getPreferenceManager();
        mgr.setSharedPreferencesName(AndroidAppContext.getSharedPreferencesName(getApplicationContext()));
        mgr.setSharedPreferencesMode(MODE_MULTI_PROCESS);
        //noinspection deprecation
        try {
            // If inflation fails, the error is logged and shown in a toast, but onCreate still
            // goes on to look up preferences by key.
            addPreferencesFromResource(R.xml.settings);
        } catch (Throwable t) {
            AppContext.getInstance().getLogger().error(this, "failed to load settings XML for SettingsActivity", t);
            AppContext.getInstance().getLogger().forceFlush(); //ensure logs are updated
            Toast.makeText(this, "Failed to load settings: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Clears the cache directory on tap. The toast reports whether clearCacheDir returned
        // success.
        Preference clearCache = findPreference("clearCache");
        clearCache.setOnPreferenceClickListener(pref -> {
            if( AppContext.getInstance().getCacheManager().clearCacheDir() ) {
                Toast.makeText(getApplicationContext(), "Cache cleared", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Error while clearing cache", Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        // The window's root view is passed along so that the debug zip can include a screenshot of
        // the screen.
        Preference createDebugInfoZip = findPreference("createDebugInfoZip");
        createDebugInfoZip.setOnPreferenceClickListener(pref -> {
            createDebugInfoZip(SettingsActivity.this, getWindow().getDecorView().getRootView());
            return true;
        });

        Preference openPrivacyPage = findPreference("openPrivacyPage");
        openPrivacyPage.setOnPreferenceClickListener(pref -> {
            try {
                // The privacy link string resource is parsed as an intent URI. A malformed URI
                // makes the listener return false instead of starting an activity.
                startActivity(Intent.parseUri(getString(R.string.privacyLink), 0));
            } catch (URISyntaxException e) {
                return false;
            }
            return true;
        });

        // When auto-update is unsupported, both upgrade preferences are disabled and removed from
        // the top-level screen. The listeners below are still attached to them.
        Preference upgradeEnabled = findPreference("upgradeVersion");
        Preference upgradeVersionCheck = findPreference("upgradeVersionCheckAction");
        if (!UpgradeHelper.isAutoUpdateSupported(this)) {
            upgradeEnabled.setEnabled(false);
            getPreferenceScreen().removePreference(upgradeEnabled);
            upgradeVersionCheck.setEnabled(false);
            getPreferenceScreen().removePreference(upgradeVersionCheck);
        }

        // Choosing "off" is accepted as is. Any other choice is accepted only if updates can
        // already be installed, and then index 1 is stored in place of the selected entry.
        // Otherwise the listener returns false so the stored value is unchanged. If background
        // launch is not allowed, the auto-start permission is requested first, and its callback
        // later sets index 1 or 0 from a fresh check. Without that permission path, only an error
        // toast with the reason is shown.
        upgradeEnabled.setOnPreferenceChangeListener((pref,value) ->{
            if ("off".equals(value)) {
                return true;
            }

            if (UpgradeHelper.canInstallUpdates(this)) {
                ((ListPreference) pref).setValueIndex(1);
                return true;
            }

            if (!AndroidUtil.canBackgroundLaunch(getApplicationContext())){ //request auto start permission first, then check again
                // The callback runs after the permission flow returns through the router, possibly
                // long after this listener has returned false.
                autoStartPermissionHandler.requestAutoStartPermission(() -> {
                    if (UpgradeHelper.canInstallUpdates(getApplicationContext())) {
                        ((ListPreference) pref).setValueIndex(1);
                    } else {
                        ((ListPreference) pref).setValueIndex(0);
                        toast.error.show("Can't activate auto-upgrade: " + UpgradeHelper.getUnsupportedReason(appContext.getContext()));

                    }
                    // The permission callback must return a value, and null is what satisfies its
                    // return type.
                    return null;
                });
            } else {
                toast.error.show("Can't activate auto-upgrade: " + UpgradeHelper.getUnsupportedReason(appContext.getContext()));
            }

            // Returning false keeps the previous value, so any change to this preference comes
            // only from the callbacks above.
            return false;
        });

        // The button is disabled and shows "Running..." while the check runs. The completion
        // callback restores the enabled state and the summary captured in oldText before it was
        // overwritten.
        upgradeVersionCheck.setOnPreferenceClickListener( pref -> {
            upgradeVersionCheck.setEnabled(false);
            CharSequence oldText = upgradeVersionCheck.getSummary();
            upgradeVersionCheck.setSummary("Running...");

            new UpgradeChecker(appContext).checkInteractively(()->{
                upgradeVersionCheck.setEnabled(true);
                upgradeVersionCheck.setSummary(oldText);
            });

            return true;
        });

        TwoStatePreference startOnInactivity = (TwoStatePreference)findPreference(START_ON_INACTIVITY);

        // Turning the switch off is accepted directly. Turning it on is never saved by this
        // listener, which returns false. Instead the handler requests the permission, and its
        // callback sets the switch from the actual permission state 50 ms later on the UI thread.
        startOnInactivity.setOnPreferenceChangeListener((pref,value) -> {

            if (Boolean.FALSE.equals(value)) return true;
            restartOnInactivityHandler.requestRestartOnInactivityPermission(() -> {

                // this is run 1st time, resets startOnInactivity switch
                getWindow().getDecorView().postDelayed(() -> SettingsActivity.this.runOnUiThread(() -> {
                    // The switch is set on first and then to the handler's verdict. When the
                    // permission is missing it therefore ends up off after briefly being on, and
                    // each setChecked call persists its value.
                    startOnInactivity.setChecked(true);
                    startOnInactivity.setChecked(restartOnInactivityHandler.canRestartOnInactivity());
                }), 50);

                return null;
            });

            return false; // do not pass value
        });

        // The chosen location is not saved here. MoveCacheTask moves the files and commits the new
        // value itself, so returning false keeps the old location stored until the move succeeds.
        findPreference("cacheLocation").
                setOnPreferenceChangeListener((pref, value) -> {
                    new MoveCacheTask().execute(value.toString());
                    return false;
                }
                );

        //hide debug only preferences
        PreferenceCategory advanced = (PreferenceCategory)findPreference("advanced");
        // Outside debug mode, four debug-only entries are removed from the advanced category, so
        // they never reach the summary pass or the change handler.
        if ( !AppContext.getInstance().getSharedStore().isDebug() ) {
            advanced.removePreference(findPreference("webViewDebug"));
            advanced.removePreference(findPreference("disableSignatureVerification"));
            advanced.removePreference(findPreference("manageConsoleScreen"));
            advanced.removePreference(findPreference("recordLogsEnabled"));
        }

        //set conf label
        PlayerConfInfo playerConf = new PlayerConfiguration(AppContext.getInstance()).getCurConfInfo() ;
        // The configuration label is shown only when a current configuration has a key. Its
        // summary comes from the env conf "conf.label" value, defaulting to "unknown".
        PreferenceCategory playerCat = (PreferenceCategory) findPreference("player");
        if ( playerConf.getKey() == null ) { //no conf, remove because of irrelevance
            playerCat.removePreference(findPreference("conf.label"));
        } else {
            Preference pref = playerCat.findPreference("conf.label");
            pref.setTitle("Last Configuration");
            pref.setSummary(AppContext.getInstance().getEnvConf().getString("conf.label", "unknown"));
        }

        //hide embed mode setting when embed mode is not enabled
        if ( !AppContext.getInstance().getSharedStore().isEmbedModeEnabled()) {
            // The whole embed mode group is dropped from the advanced category when embed mode is
            // off.
            advanced.removePreference(findPreference("embedModeGroup"));
        }

        //init summaries with a delay, after the preferences are loaded
        getWindow().getDecorView().postDelayed(() -> {
            // Only top-level entries are walked here. initSummary recurses into categories right
            // away and defers sub screens until they are opened.
            for (int j = 0; j < getPreferenceScreen().getPreferenceCount(); ++j) {
                initSummary(getPreferenceScreen().getPreference(j)) ;
            }
        } , 50 );

        //init settings backed by the property store
        SharedStore store = AppContext.getInstance().getSharedStore();
        // Uses the same preferences name as the manager, so values written here land in the file
        // that the XML preferences read.
        propertyStore = new AndroidPropertyStore(this, AndroidAppContext.getSharedPreferencesName(this));

        // Each helper looks up its preference and attaches a listener. Most of them show the
        // current value from the shared store first and skip quietly when the preference is
        // missing from the hierarchy.
        setWebServerPrefsParameters(propertyStore, store);
        setThermometerPrefsParameters(propertyStore, store);
        setExtraValuePrefParameters();
        setLocalConfigPrefParameters(propertyStore);
        setWebViewPrefsParameters(propertyStore, store);
        setDeviceOwnerPrefsParameters();
        setUseLocalPropertiesPrefsParameters(propertyStore, store);
        setResetNextItemCountdownParameters(propertyStore, store);
        setSerialEventsParameters(propertyStore, store);
        setOpenApiIntegrationSettingsActivity();

        // Builds the verifier run on each resume. Its UI switch hook unchecks the
        // startOnInactivity switch for display only whenever the permission is not granted.
        verifyPermissions = () -> AppPermissionVerifiers.verifyAll(this, appContext,
                RestartOnInactivityPermissionHandler.getVerifier().withUiSwitch(enabled -> uncheckDisplayOnly(startOnInactivity, enabled)));
    }

    /**
     * When checked is false, the preference is made non-persistent for the duration of
     * setChecked(false). Only the UI turns off, and the stored value is left alone. The original
     * persistence flag is then restored, and checked == true does nothing.
     */
    void uncheckDisplayOnly(TwoStatePreference pref, boolean checked){
        if (!checked) {
            boolean persistent = pref.isPersistent();
            pref.setPersistent(false);
            pref.setChecked(false);
            pref.setPersistent(persistent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called. Every result goes to the router, which matches it to the callback
        // registered under the request id.
        activityCallbackRouter.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onResume() {
        // Permissions are checked on every resume, including a return from a system settings
        // screen, so the switch reflects the current grant.
        verifyPermissions.run();
        // The listener is registered only while the activity is resumed and is paired with the
        // unregister call in onPause, so changes made elsewhere while paused are not handled.
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
        // Once unregistered, writes made while the activity is paused no longer update titles or
        // app state.
        super.onPause();

        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }



    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        //we need to delay updateing to the time when setting are actually loaded and the new value is available

        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    updatePrefOnChange(sharedPreferences, findPreference(key));
                } catch (Throwable t) {
                    AppContext.logger().wtf(this, "error updating preferences", t);
                }
            }
        } , 50);
    }

    //sets titles with current values, recursing into categories and sub screens
    private void initSummary(Preference pref) {

        // Categories are recursed into right away. Sub screens get a click listener that
        // initializes their children when the screen is opened, and it returns false so the
        // default navigation into the screen still happens.
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory cat = (PreferenceCategory) pref;
            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                initSummary(cat.getPreference(i));
            }
        } else {
            if (pref instanceof PreferenceScreen) {
                ((PreferenceScreen)pref).setOnPreferenceClickListener((prefScreen) -> {
                    PreferenceScreen scr = ((PreferenceScreen)prefScreen);
                    int count = scr.getPreferenceCount();
                    for (int i = 0; i < count; i++) {
                        initSummary(scr.getPreference(i));
                    }
                    return false;
                });
            }

            // The base title is recorded on the first visit, before any annotation, so later
            // updates can rebuild titles from it.
            if ( !preferenceTitles.containsKey(pref.getKey()) ) {
                preferenceTitles.put(pref.getKey(), pref.getTitle().toString());
            }
            // Managed console entries are validated and annotated as a group. refreshUi true skips
            // the onContentChanged call during this initial pass.
            if ( "manageConsoleEnable".equals(pref.getKey()) || "manageConsoleScreen".equals(pref.getKey()) ) {
                updateManagedConsolePrefSummary(true);
            } else if ( "playerId".equals(pref.getKey()) ) {
                // Player id and name titles show values from player info rather than the stored
                // preference text.
                pref.setTitle(getOriginTitle(pref) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerId());
            } else if ( "playerName".equals(pref.getKey())) {
                pref.setTitle(getOriginTitle(pref) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerName());
            } else {
                // Preferences that report dialog closing get their title refreshed when the dialog
                // closes, as well as now.
                updatePrefSummary(pref);
                if (pref instanceof IDialogClosablePreference) {
                    ((IDialogClosablePreference) pref).setOnDialogCloseListener( dialog -> { updatePrefSummary(dialog); return true; });
                }
            }
        }
    }

    /**
     * Returns the cached base title, or caches the current title when none is cached yet. Calling
     * it after a title has been annotated and before any caching would store the annotated text.
     */
    private CharSequence getOriginTitle (Preference pref) {
        CharSequence title = preferenceTitles.get(pref.getKey());
        if (title==null) {
            title = pref.getTitle();
            preferenceTitles.put(pref.getKey(), title.toString());
        }
        return title;
    }

    /**
     * Runs two independent chains. The first refreshes titles or reacts to specific keys. The
     * second applies runtime side effects, so one key can hit both: "recordLogsEnabled" updates
     * its summary and also toggles log recording.
     */
    private void updatePrefOnChange(SharedPreferences sp, Preference pref) {

        if ( managedConsoleKeys == null ) {
            managedConsoleKeys = new HashSet<>(Arrays.asList(new String[]{
                    "manageConsoleEnable",
                    "manageConsoleUser",
                    "manageConsolePassword",
                    "manageConsolePort",
            }));
        }

        // A null preference means the changed key has no entry in the hierarchy, so there is
        // nothing to display or apply.
        if (pref == null) return;

        String key = pref.getKey();
        // A change to any console field re-validates the whole console screen (refreshUi false, so
        // content is refreshed). The stored enable flag is then applied, and it may just have been
        // forced off by that validation.
        if (managedConsoleKeys.contains(key)) {
            updateManagedConsolePrefSummary(false);
            boolean enabled = sp.getBoolean("manageConsoleEnable", false);
            appContext.enableManageConsole(enabled, true);
        } else if ("playerId".equals(pref.getKey())) {
            // For the player id, this branch only shows a toast and leaves the title as it is.
            Toast.makeText(getApplicationContext(), "Player ID can not be changed, discarding", Toast.LENGTH_LONG).show();
        } else if ("playerName".equals(pref.getKey())) {
            // The edited name is pushed into player info, and the title then shows what player
            // info reports back.
            String value = ((EditTextPreference) pref).getText();
            AppContext.getInstance().getPlayerInfo().setPlayerName(value);
            pref.setTitle(getOriginTitle(pref) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerName());
        } else if ("videoTransitionsMode".equals(key)) {
            // The app context recomputes the effective mode before the summary reads it, so "AUTO"
            // shows the resolved mode.
            appContext.updateVideoTransitionMode();
            updatePrefSummary(pref); //update to display the effective value and not just what user selected
        } else if ("videoLoopMode".equals(key)) {
            appContext.updateVideoLoopMode();
            updatePrefSummary(pref); //update to display the effective value and not just what user selected
        } else {
            updatePrefSummary(pref);
        }

        // Flags here are read from the SharedPreferences passed to the listener, with false when
        // the key is absent.
        if ("recordLogsEnabled".equals(key)) {
            boolean enabled = sp.getBoolean(key, false);
            appContext.enableLogRecording(enabled ,true);
        }
        else if ("restartKeepAlive".equals(key)) {
            boolean enabled = sp.getBoolean(key, false);
            appContext.enableRestartKeepAlive(enabled, true);
        } else if ("keepScreenOn".equals(key)) {
            boolean enabled = sp.getBoolean(key, false);
            appContext.keepScreenOn( enabled);
        } else if ("logDebug".equals(key)) {
            appContext.getLogger().setDebug(sp.getBoolean(key, false));
        } else if ("logFilesCount".equals(key) || "logTotalSize".equals(key)) {
            // Both log size keys make the logger re-read its limits from the app context.
            appContext.getLogger().updateFromContext(appContext);
        } else if ("serverConfiguration".equals(key)) {
            EnvProfileConf conf = ((ServerPreference)pref).getModel(); //get cause the preference is responsible for updating it
            appContext.getEnvConf().setProfileConf(conf);
        } else if ("playSyncEnable".equals(key) || "playSyncNtpServer".equals(key) || "playSyncTrace".equals(key) || "playSyncLocalFallback".equals(key)) {
            //restart clock
            appContext.getPlayClock().enable(false);
            // Disabling and then re-enabling according to isClockSyncMode restarts the play clock,
            // so any of these four keys makes it reload its settings.
            appContext.getPlayClock().enable(appContext.getSharedStore().isClockSyncMode());
        }

    }

    /**
     * Builds a summary from the preference type, then applies per-key overrides, and finally sets
     * the title to "Base (summary)" or to the bare base title. A blank base title leaves the
     * preference untouched.
     */
    private void updatePrefSummary(Preference pref) {

        CharSequence titleText = getOriginTitle(pref);

        if ( StringUtils.isBlank(titleText) ) return;

        String summary = null;
        if( pref instanceof ListPreference ) {
            // The entry label is shown, not the raw value. A value with no matching entry gives a
            // null entry and so no summary.
            CharSequence value = ((ListPreference)pref).getEntry();
            if ( value != null )
                summary =  value.toString();
        } else if ( pref instanceof EditTextPreference ) {
            summary = ((EditTextPreference)pref).getText();
        } else if ( pref instanceof TwoStatePreference) {
            // Two-state preferences show "on" or "off".
            if ( ((TwoStatePreference)pref).isChecked() )
                summary ="on";
            else
                summary = "off";
        } else if ( pref instanceof ColorPreference) {
            summary = ((ColorPreference)pref).getColorLabel();
        } else if ( pref instanceof MultiSelectListPreference ) {
            //get selected
            MultiSelectListPreference mPref = (MultiSelectListPreference) pref;
            // Maps each entry value to its label, position by position, so entries and entryValues
            // are read as parallel arrays.
            Map<String, String> labels = new HashMap<>();
            CharSequence[] entries = mPref.getEntries();
            CharSequence[] entryValues = mPref.getEntryValues();
            for (int i = 0; i<entryValues.length; i++) {
                labels.put(entryValues[i].toString(), entries[i].toString());
            }
            Set<String> values = mPref.getValues();
            StringBuilder sb = new StringBuilder();
            int count = values.size();
            // limit starts at min(count, 4) and drops after each label, and the loop breaks once
            // it goes below zero. With 6 values, five labels are joined and ", ... " is appended.
            // With 4 or fewer, all labels are shown with no ellipsis.
            int limit = 4;
            // An empty selection leaves summary null, so the title is the bare base title.
            if ( count > 0 ) {
                limit = Math.min(values.size(), limit);
                boolean nonFirst = false;
                for (String value : values ) {
                    if (nonFirst) {
                        sb.append(", ");
                    } else {
                        nonFirst = true;
                    }
                    sb.append(labels.get(value));
                    limit--;
                    if (limit < 0) {
                        break;
                    }
                }
                if (limit < 0) {
                    sb.append(", ... ");
                }
                summary = sb.toString();
            }
        } else if ( pref instanceof HourSchedulePreference ) {
            MultiSelectListPreferenceCustom mPref = (MultiSelectListPreferenceCustom) pref;
            Map<String, String> labels = new HashMap<>();
            CharSequence[] entries = mPref.getEntries();
            CharSequence[] entryValues = mPref.getEntryValues();
            for (int i = 0; i<entryValues.length; i++) {
                labels.put(entryValues[i].toString(), entries[i].toString());
            }
            Set<String> values = mPref.getValues();
            // An empty hour schedule is replaced by the single value "00:30" and written back
            // through setValues, so the summary below always has at least one entry.
            if(values.isEmpty()){
                Set<String> defaultSetValues = new HashSet<>(1);
                defaultSetValues.add("00:30");
                mPref.setValues(defaultSetValues);
                values = mPref.getValues();
            }
            StringBuilder sb = new StringBuilder();
            int count = values.size();
            int limit = 4;
            if ( count > 0 ) {
                // TreeSet orders values as strings. For zero-padded values like "00:30" that
                // matches time-of-day order.
                Set<String> sortedValues = new TreeSet<>(values);
                limit = Math.min(sortedValues.size(), limit);
                boolean nonFirst = false;
                for (String value : sortedValues ) {
                    if (nonFirst) {
                        sb.append(", ");
                    } else {
                        nonFirst = true;
                    }
                    sb.append(labels.get(value));
                    limit--;
                    if (limit < 0) {
                        break;
                    }
                }
                if (limit < 0) {
                    sb.append(", ... ");
                }
                summary = sb.toString();
            }
        } else if ( pref instanceof ILabeledPreference) {
            // Custom widgets that expose a value label supply their own summary text.
            summary = ((ILabeledPreference)pref).getValueLabel();
        } else if ( pref instanceof ServerPreference) {
            // The server preference shows its model's preferenceValue.
            summary = ((ServerPreference)pref).getModel().preferenceValue;
        }

        // The per-key overrides below replace whatever the type-based branch produced.
        if ("syncFrequency".equals(pref.getKey())) {
            DecimalFormat format = new DecimalFormat();
            format.setMaximumFractionDigits(2);
            // The interval in milliseconds is shown as minutes with at most two decimals. For
            // example, 90000 ms / 60000 gives "1.5".
            summary = format.format(AppContext.getInstance().getScreenUpdateInterval() / (60.0f * 1000.0f)); //display times scale minutes
        } else if ("startOnInactivityInterval".equals(pref.getKey())) {
            // Milliseconds are shown as whole seconds through integer division. For example, 90500
            // gives "90".
            summary = Long.toString(AppContext.getInstance().getSharedStore().getStartOnInactivityInterval() / 1000);
        } else if ("videoTransitionsMode".equals(pref.getKey())) {
            // With no entry or the value "AUTO", the effective mode is shown instead. Its enum
            // name is lowercased, underscores become spaces, and the first letter is capitalized,
            // so a name like ONE_TWO becomes "Auto : One two".
            if (summary == null || "AUTO".equals(getListValue(pref))) {
                StringBuilder sb = new StringBuilder();
                sb.append(appContext.getVideoTransitionMode().toString().toLowerCase().replace('_', ' '));
                sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                sb.insert(0, "Auto : ");
                summary = sb.toString();
            }
            else {
                // A label is cut before its first dash when the dash is not the first character.
                // "Name - detail" becomes "Name " with the trailing space kept.
                int dashIndex = summary.indexOf('-');
                if (dashIndex > 0) {
                    summary = summary.substring(0, dashIndex); //dropping the part after the dash from summary
                }
                //else summary = label is good as it is
            }
        } else if ("videoLoopMode".equals(pref.getKey())) {
            if (summary==null || "AUTO".equals(getListValue(pref))) {
                StringBuilder sb = new StringBuilder();
                // Underscores become '/', and both the first letter and the letter after the first
                // slash are capitalized, so ONE_TWO becomes "Auto : One/Two". Without a slash,
                // indexOf gives -1, the increment makes it 0, and the second capitalization is
                // skipped.
                sb.append(appContext.getVideoLoopMode().toString().toLowerCase().replace('_', '/'));
                int index = sb.toString().indexOf('/');
                index++;
                if (index > 0) {
                    sb.setCharAt(index, Character.toUpperCase(sb.charAt(index)));
                }
                sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                sb .insert(0, "Auto : ");
                summary = sb.toString();
            }
            else {
                // Same dash trimming as for transitions, applied to an explicitly chosen loop mode
                // label.
                int dashIndex = summary.indexOf('-');
                if (dashIndex > 0) {
                    summary = summary.substring(0, dashIndex); //dropping the part after the dash from summary
                }
                //else summary = label is good as it is
            }
        }

        // Titles are always rebuilt from the base title, so repeated updates never stack
        // parentheses.
        if ( summary != null ) {
            pref.setTitle(titleText + " (" + summary + ")");
        } else {
            pref.setTitle(titleText);
        }
    }

    private static String getListValue(Preference pref) {
        // Non-list preferences yield "", which never equals "AUTO", so only a real list value can
        // trigger the effective-mode display.
        return pref instanceof ListPreference ? ((ListPreference) pref).getValue() : "";
    }

    // update the summary label with actual state
    // the trick is that once SharedPreferencesChanged listener sees changed field,
    // the changed value is already stored in settings database, so you just can't compare difference
    private void updateManagedConsolePrefSummary(boolean refreshUi) {
        // Titles for the screen, user and password are rebuilt from their base titles on every
        // call, and the lookups assume all four console preferences exist in the hierarchy.
        PreferenceScreen screen = (PreferenceScreen) getPreferenceScreen().findPreference("manageConsoleScreen");

        TwoStatePreference screenEnable = (TwoStatePreference) screen.findPreference("manageConsoleEnable");
        EditTextPreference userName = (EditTextPreference) screen.findPreference("manageConsoleUser");
        EditTextPreference passw = (EditTextPreference) screen.findPreference("manageConsolePassword");
        EditTextPreference port = (EditTextPreference) screen.findPreference("manageConsolePort");

        CharSequence screenT = getOriginTitle(screen);
        CharSequence userT = getOriginTitle(userName);
        CharSequence passwT = getOriginTitle(passw);

        boolean enabled = false;
        // Validation happens only while the enable switch is checked. An unchecked switch just
        // marks the screen "(off)".
        if (screenEnable.isChecked()) {
            boolean haveUser = !userName.getText().isEmpty(), havePassw = !passw.getText().isEmpty();
            // A missing user marks the screen off and shows a toast. The password toast appears
            // only when the user is present, so at most one of these two toasts shows per call.
            if (!haveUser) {
                screenT +=" (off, missing user!)";
                userT += " (missing user!)";
                Toast.makeText(getApplicationContext(), "Please enter user", Toast.LENGTH_LONG).show();
            } else {
                userT += " (" + userName.getText() + ")";
            }
            if (!havePassw) {
                passwT += " (missing password!)";
                if (haveUser) {
                    screenT +=" (off, missing password!)";
                    Toast.makeText(getApplicationContext(), "Please enter password", Toast.LENGTH_LONG).show();
                }
            } else {
                passwT += " (****)";
            }

            // An unparsable port, or one outside 1024..49151, falls back to the SharedStore
            // default with a toast. For example, "80" or "abc" is replaced by the default.
            int portValue = 0;
            try {
                portValue = Integer.parseInt(port.getText());
                if (portValue < 1024 || portValue > 49151) {
                    throw new RuntimeException();
                }
            } catch(Exception e) {
                Toast.makeText(getApplicationContext(), "Invalid port value '" + port.getText() + "', " + "should be 1024..49151. Using default " + SharedStore.PREF_MANAGE_CONSOLE_DEFPORT, Toast.LENGTH_LONG).show();
                portValue = SharedStore.PREF_MANAGE_CONSOLE_DEFPORT;
            }

            if ( portValue > 0 ) {
                // The normalized port is written back. If the text changed, saving it fires the
                // preference listener again, which re-runs this method with the corrected port.
                port.setText( Integer.toString(portValue) );
                String ip = NetworkUtil.instance().getLocalIpAddress().first;
                // The host name comes from the first local IP address, with "devicehost" when no
                // address is available. The port title then shows the resulting URL.
                String host = !ip.isEmpty() ? NetworkUtil.instance().getHostName(ip) : "devicehost";
                port.setTitle(getOriginTitle(port) + " (http://" + host + ":" + portValue + ")");
            }

            // The console counts as on only when user, password and a positive port are all
            // present.
            if (haveUser && havePassw) {
                if (portValue > 0) {
                    screenT +=" (on)";
                    enabled = true;
                } else {
                    screenT +=" (off, can't bind to port)";
                    enabled = false;
                }
            } else {
                enabled = false;
            }
            // The switch is forced to the computed state, so incomplete credentials turn it off in
            // storage as well.
            screenEnable.setChecked(enabled);

        } else {
            screenT += " (off)";
            enabled = false;
        }

        screen.setTitle(screenT);
        userName.setTitle(userT);
        passw.setTitle(passwT);

        // On the change path (refreshUi false), onContentChanged refreshes the list so the new
        // titles appear. The initSummary path skips it.
        if (!refreshUi) {
            this.onContentChanged();
        }

        // When the console is enabled, all four values are written explicitly in one asynchronous
        // apply.
        if (enabled) {
            //save changes
            SharedPreferences.Editor editor = screen.getSharedPreferences().edit();
            editor.putBoolean("manageConsoleEnable", true );
            editor.putString("manageConsoleUser", userName.getText());
            editor.putString("manageConsolePassword", passw.getText());
            editor.putString("manageConsolePort", port.getText());
            editor.apply();
        }
    }

    /**
     * Creates zip file and switches to bug report activity
     *
     * @param activity PreferenceActivity the activity that is calling
     * @param view View that allows to take screenshot
     */
    @SuppressWarnings("WeakerAccess")
    public static void createDebugInfoZip(final Activity activity, final View view ) {
        // The zip file is passed to BugReportActivity under the "com.evbetia.player.ZIP" extra
        // when the callback runs.
        DebugInfoUtil.getDebugInfoZip(new ViewBridge(view), file -> {
            Intent intent = new Intent(activity, BugReportActivity.class);
            intent.putExtra("com.evbetia.player.ZIP", file);
            activity.startActivity(intent);
        });
    }


    /**
     * Sets web server preferences parameters
     *
     * @param propertyStore PropertyStore the property store
     * @param sharedStore SharedStore the shared store
     */
    private void setWebServerPrefsParameters(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        // Each step shows a value from the shared store and attaches a listener that writes to the
        // property store. The TLS wiring comes last.
        setWebServerPrefIpParameters();
        setWebServerPrefSwitchChangeListener(this, propertyStore, sharedStore);
        setWebServerPrefPortChangeListener(this, propertyStore, sharedStore);
        setWebServerPrefCounterChangeListener(propertyStore, sharedStore);
        setWebServerPrefCounterGoParamChangeListener(propertyStore, sharedStore);
        setWebServerPrefCounterStopParamChangeListener(propertyStore, sharedStore);
        setWebServerPrefCounterParamChangeListener(propertyStore, sharedStore);
        setWebServerPrefUseLocalPropertiesSwitchChangeListener(propertyStore, sharedStore);
        setWebServerPrefTls();
    }

    /**
     * These lookups have no null checks, so the three TLS preferences must be present in the
     * settings XML.
     */
    private void setWebServerPrefTls() {
        Preference loadKeystore = findPreference(getString(R.string.pref_web_server_tls_load_keystore_key));
        // The click result is whatever openChooseWebServerKeystore returns: true when the picker
        // was started.
        loadKeystore.setOnPreferenceClickListener((pref) -> openChooseWebServerKeystore());

        Preference keystorePassword = findPreference(getString(R.string.pref_web_server_tls_keystore_password_key));
        keystorePassword.setOnPreferenceChangeListener((pref,value) -> {
            // The new password is stored before the restart reads it; the preference saves it only
            // after this listener returns.
            propertyStore.putString(pref.getKey(), (String) value);
            restartWebServer();
            return true;
        });

        Preference useTls = findPreference(getString(R.string.pref_web_server_use_tls_key));
        useTls.setOnPreferenceChangeListener((pref,value) -> {
            // The port comes from the property store and falls back to the shared store's web
            // server port. The new TLS choice is stored first, as for the password above.
            propertyStore.putBoolean(pref.getKey(), (Boolean) value);
            // The port is taken from the property store if set there, otherwise from the shared
            // store. The params then read the TLS flag stored just above.
            Integer port = propertyStore.getInt("webServerDefaultPort", AppContext.getInstance().getSharedStore().getPrefWebServerPort()); //use properties if set, currently set locally or from server
            webServerServiceClient.getValue().restartWebServer(this, getWebServerParameters(port, propertyStore));
            return true;
        });

    }

    /**
     * Uses the same port fallback as the TLS switch and reads TLS and password from the property
     * store, so callers must store new values before calling it.
     */
    private void restartWebServer() {
        Integer port = propertyStore.getInt("webServerDefaultPort", AppContext.getInstance().getSharedStore().getPrefWebServerPort()); //use properties if set, currently set locally or from server
        webServerServiceClient.getValue().restartWebServer(this, getWebServerParameters(port, propertyStore));
    }

    /**
     * Fixed keystore path inside the app's files directory.
     */
    private File getKeystoreDestination() {
        return new File(getFilesDir().getAbsolutePath() + "/web_server_keystore.bks");
    }

    /**
     * Request id under which the router delivers the picker result to
     * handleChooseWebServerKeystore.
     */
    private final static String REQUEST_CHOOSE_KEYSTORE_FILE = "ChooseKeyStoreFile";

    @SuppressLint("InlinedApi")
    private boolean openChooseWebServerKeystore() {
        // On API 19 and above, the document picker is opened for any MIME type. If the picker
        // cannot start, or on older versions, a system message names the destination path where
        // the keystore can be placed by hand, and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            try {
                activityCallbackRouter.startActivityForResult(intent, REQUEST_CHOOSE_KEYSTORE_FILE, this::handleChooseWebServerKeystore);
                return true;
            } catch (Throwable ex) {
                appContext.getLogger().warn(this, "error choosing keystore file", ex);
            }

        }

        appContext.displaySystemMessage(null, "Keystore selection currently is not supported on this device, place manually in " +getKeystoreDestination(), 0xFFFB9101);
        return false;
    }

    private void handleChooseWebServerKeystore(String requestId, int resultCode, Intent resultData) {
        // Only RESULT_OK is handled, so a cancelled picker changes nothing.
        if (resultCode == Activity.RESULT_OK) {

            Uri uri = resultData.getData();
            final File destination = getKeystoreDestination();
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //openFileDescriptor with a cancellation signal needs API 19
                    // The chosen document is copied in 1 KB chunks to a temporary file that then
                    // replaces the destination, so a failed copy keeps the old keystore. The
                    // server is then restarted to use it.
                    FileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(uri, "r", null).getFileDescriptor();
                    // The ".part" file sits next to the destination, and the rename moves it into
                    // place.
                    File copy = new File(destination.getPath() + ".part");
                    try (FileInputStream inputStream = new FileInputStream(fileDescriptor); OutputStream outputStream = new FileOutputStream(copy)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        // Copies until read returns 0 or -1, which marks the end of the stream.
                        while ((length = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }
                    }
                    // A failed rename becomes an IOException, so it is handled like a copy failure
                    // below.
                    if (!copy.renameTo(destination)) throw new IOException("can't replace " + destination);
                    Preference keystore = findPreference(getString(R.string.pref_web_server_tls_load_keystore_key));
                    // The title change is the only visible sign of success, besides the web server
                    // restart that follows.
                    keystore.setTitle("Choose Keystore ( Selected )");
                    restartWebServer();
                }

            } catch (IOException e) {
                // Open, copy and rename failures all end up here. The title then reports "Select
                // error", and the server is not restarted.
                AppContext.logger().error(this, "Cannot choose keystore file", e);
                e.printStackTrace();
                Preference keystore = findPreference(getString(R.string.pref_web_server_tls_load_keystore_key));
                keystore.setTitle("Choose Keystore ( Select error )");
            }
        }
    }

    /**
     * Sets all Ip in web server preferences parameter
     */
    private void setWebServerPrefIpParameters() {
        // The summary shows the player's current address info and is set once, when the screen is
        // created.
        Preference serverPref = findPreference(getString(R.string.pref_web_server_ip_key));
        if (serverPref != null) {
            String ipAndPort = AppContext.getInstance().getPlayerInfo().getAddressInfo();
            serverPref.setSummary(ipAndPort);
        }
    }

    /**
     * Sets web server preference switch change listener
     *
     * @param activity SettingsActivity the activity starting the web server service
     * @param propertyStore PropertyStore the property store
     * @param sharedStore SharedStore the shared store
     */

    private void setWebServerPrefSwitchChangeListener(SettingsActivity activity, AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        SwitchPreference serverSwitchPref = (SwitchPreference) findPreference(getString(R.string.pref_web_server_switch_key));
        if (serverSwitchPref != null) {
            // The initial state comes from the shared store. A change writes
            // "webServerDefaultEnabled" to the property store and then starts or stops the
            // service, and non-Boolean values are rejected.
            serverSwitchPref.setChecked(sharedStore.getPrefWebServerEnabled());
            serverSwitchPref.setOnPreferenceChangeListener((pref, value) -> {
                if (value instanceof Boolean) {
                    boolean enabled = (boolean) value;
                    propertyStore.putBoolean("webServerDefaultEnabled", enabled);
                    if (enabled) {
                        // Starting uses the stored port, or the shared store port when none is
                        // stored, plus the TLS settings.
                        Integer port = propertyStore.getInt("webServerDefaultPort", AppContext.getInstance().getSharedStore().getPrefWebServerPort()); //use properties if set, currently set locally or from server
                        webServerServiceClient.getValue().startWebServerService(activity, getWebServerParameters(port, propertyStore));
                    } else {
                        webServerServiceClient.getValue().stopWebServerService(activity);
                        // Turning the server off also resets the use-local-properties switch, both
                        // on screen and in the store.
                        setWebServerPrefDefaultState(propertyStore);
                    }
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Combines the given port with the TLS flag, which defaults to false, and the keystore
     * password, both read from the property store.
     */
    private WebServerParams getWebServerParameters(int port, AndroidPropertyStore propertyStore) {
        WebServerParams params = new WebServerParams(port);
        params.setUseTls( propertyStore.getBoolean(getString(R.string.pref_web_server_use_tls_key), false));
        params.setKeystorePassword(propertyStore.getString(getString(R.string.pref_web_server_tls_keystore_password_key)));
        return params;
    }

    /**
     * Sets web server preference port change listener
     *
     * @param activity SettingsActivity the activity restarting the web server service
     * @param propertyStore PropertyStore the property store
     * @param sharedStore SharedStore the shared store
     */

    private void setWebServerPrefPortChangeListener(SettingsActivity activity, AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        EditTextPreference serverPortPref = (EditTextPreference) findPreference(getString(R.string.pref_web_server_port_key));
        if (serverPortPref != null) {
            // The text is initialized from the shared store each time the screen is created, so it
            // reflects any port received from the server.
            serverPortPref.setText(String.valueOf(sharedStore.getPrefWebServerPort()));
            serverPortPref.setOnPreferenceChangeListener((pref, value) -> {
                try {
                    int serverPort = Integer.parseInt((String) value);
                    // Values from 0 to 65535 are stored and trigger a restart, so "8080" is
                    // accepted. "70000" is logged and rejected, and "abc" fails parsing and is
                    // rejected.
                    if (serverPort >= 0 && serverPort <= 65535) {
                        propertyStore.putInt("webServerDefaultPort", serverPort);
                        webServerServiceClient.getValue().restartWebServer(activity, getWebServerParameters(serverPort, propertyStore));
                        return true;
                    }
                    AppContext.logger().warn("SettingsActivity", "incorrect port number");
                    return false;
                } catch (NumberFormatException ex) {
                    appContext.getLogger().error("SettingsActivity", "web server port parse error", ex);
                    return false;
                }
            });
        }
    }

    /**
     * Sets web server preference counter change listener
     *
     * @param propertyStore PropertyStore the property store
     * @param sharedStore SharedStore the shared store
     */
    private void setWebServerPrefCounterChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        EditTextPreference serverCounterPref = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_key));
        if (serverCounterPref != null) {
            // Any integer is accepted as the counter. Text that does not parse is logged and
            // rejected.
            serverCounterPref.setText(String.valueOf(sharedStore.getPrefWebServerCounter()));
            serverCounterPref.setOnPreferenceChangeListener((pref, value) -> {
                try {
                    int serverCounter = Integer.parseInt((String) value);
                    propertyStore.putInt("webServerDefaultCounter", serverCounter);
                    return true;
                } catch (NumberFormatException ex) {
                    appContext.getLogger().error("SettingsActivity", "web server counter parse error", ex);
                    return false;
                }
            });
        }
    }

    /**
     * Sets web server preference counter get parameter change listener
     *
     * @param propertyStore PropertyStore the property store
     * @param sharedStore SharedStore the shared store
     */
    private void setWebServerPrefCounterGoParamChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        EditTextPreference serverCounterGoParamPref = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_go_param_key));
        if (serverCounterGoParamPref != null) {
            // The go parameter is stored as entered, with no validation.
            serverCounterGoParamPref.setText(sharedStore.getPrefWebServerCounterGoParam());
            serverCounterGoParamPref.setOnPreferenceChangeListener((pref, value) -> {
                propertyStore.putString("webServerCounterGoParam", (String) value);
                return true;
            });
        }
    }

    /**
     * Sets web server preference counter stop parameter listener
     *
     * @param propertyStore PropertyStore the property store
     * @param sharedStore SharedStore the shared store
     */
    private void setWebServerPrefCounterStopParamChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        EditTextPreference serverCounterStopParamPref = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_stop_param_key));
        if (serverCounterStopParamPref != null) {
            // The stop parameter is stored as entered, with no validation.
            serverCounterStopParamPref.setText(sharedStore.getPrefWebServerCounterStopParam());
            serverCounterStopParamPref.setOnPreferenceChangeListener((pref, value) -> {
                propertyStore.putString("webServerCounterStopParam", (String) value);
                return true;
            });
        }
    }

    /**
     * Sets web server preference counter parameter change listener
     *
     * @param propertyStore PropertyStore the property store
     * @param sharedStore SharedStore the shared store
     */
    private void setWebServerPrefCounterParamChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        EditTextPreference serverCounterParamPref = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_param_key));
        if (serverCounterParamPref != null) {
            // The counter parameter is stored as entered, with no validation.
            serverCounterParamPref.setText(sharedStore.getPrefWebServerCounterParam());
            serverCounterParamPref.setOnPreferenceChangeListener((pref, value) -> {
                propertyStore.putString("webServerCounterParam", (String) value);
                return true;
            });
        }
    }

    /**
     * Sets web server preferences use local properties listener
     *
     * @param propertyStore PropertyStore the property store
     * @param sharedStore SharedStore the shared store
     */
    private void setWebServerPrefUseLocalPropertiesSwitchChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        SwitchPreference useLocalPropertiesPref = (SwitchPreference) findPreference(getString(R.string.pref_web_server_use_local_properties_key));
        if (useLocalPropertiesPref != null) {
            // The initial state comes from the shared store, and only Boolean values are written
            // back.
            useLocalPropertiesPref.setChecked(sharedStore.getPrefWebServerUseLocalPropertiesDefaultEnabled());
            useLocalPropertiesPref.setOnPreferenceChangeListener((pref, value) -> {
                if (value instanceof Boolean) {
                    propertyStore.putBoolean("webServerUseLocalPropertiesDefaultEnabled", (boolean)value);
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Called when the web server is switched off. It clears the use-local-properties switch and
     * its stored value, but only when that switch exists.
     */
    private void setWebServerPrefDefaultState(AndroidPropertyStore propertyStore) {
        SwitchPreference useLocalPropertiesPref = (SwitchPreference) findPreference(getString(R.string.pref_web_server_use_local_properties_key));
        if (useLocalPropertiesPref != null) {
            useLocalPropertiesPref.setChecked(false);
            propertyStore.putBoolean("webServerUseLocalPropertiesDefaultEnabled", false);
        }
    }

    /**
     * Sets thermometer preferences parameters
     *
     * @param propertyStore PropertyStore property store
     * @param sharedStore SharedStore shared store
     */
    private void setThermometerPrefsParameters(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        // Every thermometer preference follows the same pattern: initialize from the shared store,
        // then write through the property store on change.
        setThermometerPrefSwitchChangeListener(propertyStore, sharedStore);
        setThermometerPrefEventPrefixChangeListener(propertyStore, sharedStore);
        setThermometerPrefFeverThresholdChangeListener(propertyStore, sharedStore);
        setThermometerPrefReadingThresholdChangeListener(propertyStore, sharedStore);
        setThermometerPrefEventsPauseChangeListener(propertyStore, sharedStore);
    }

    /**
     * Sets thermometer preference switch change listener
     *
     * @param propertyStore PropertyStore property store
     * @param sharedStore SharedStore shared store
     */
    private void setThermometerPrefSwitchChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        SwitchPreference thermometerSwitchPref = (SwitchPreference) findPreference(getString(R.string.pref_thermometer_switch_key));
        if (thermometerSwitchPref != null) {
            // Only Boolean values are stored. Anything else is rejected and leaves the switch as
            // it was.
            thermometerSwitchPref.setChecked(sharedStore.getPrefThermometerEventsEnabled());
            thermometerSwitchPref.setOnPreferenceChangeListener((pref, value) -> {
                if (value instanceof Boolean) {
                    propertyStore.putBoolean("thermometerEventsIntegrationDefaultEnabled", (boolean)value);
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Sets thermometer preference event prefix change listener
     *
     * @param propertyStore PropertyStore property store
     * @param sharedStore SharedStore shared store
     */
    private void setThermometerPrefEventPrefixChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        EditTextPreference thermometerEventPrefixPref = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_prefix_key));
        if (thermometerEventPrefixPref != null) {
            // The prefix is stored as entered.
            thermometerEventPrefixPref.setText(sharedStore.getPrefThermometerEventsPrefix());
            thermometerEventPrefixPref.setOnPreferenceChangeListener((pref, value) -> {
                propertyStore.putString("thermometerEventsPrefix", (String) value);
                return true;
            });
        }
    }

    /**
     * Sets theromeometer preference fever threshold change listener
     *
     * @param propertyStore PropertyStore property store
     * @param sharedStore SharedStore shared store
     */
    private void setThermometerPrefFeverThresholdChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        EditTextPreference thermometerFeverThresholdPref = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_fever_threshold_key));
        if (thermometerFeverThresholdPref != null) {
            thermometerFeverThresholdPref.setText(String.valueOf(sharedStore.getPrefThermometerEventsFeverThreshold()));
            thermometerFeverThresholdPref.setOnPreferenceChangeListener((pref, value) -> {
                try {
                    // The threshold is parsed as a float, so "37.5" is accepted. Text that does
                    // not parse is logged and rejected.
                    float thermometerFeverThreshold = Float.parseFloat((String) value);
                    propertyStore.putFloat("feverThermometerThreshold", thermometerFeverThreshold);
                    return true;
                } catch (NumberFormatException ex) {
                    appContext.getLogger().error("SettingsActivity", "thermometer fever threshold parse error", ex);
                    return false;
                }
            });
        }
    }

    /**
     * Sets thermometer preference reading threshold change listener
     *
     * @param propertyStore PropertyStore property store
     * @param sharedStore SharedStore shared store
     */
    private void setThermometerPrefReadingThresholdChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        EditTextPreference thermometerReadingThresholdPref = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_reading_threshold_key));
        if (thermometerReadingThresholdPref != null) {
            thermometerReadingThresholdPref.setText(String.valueOf(sharedStore.getPrefThermometerEventsReadingThreshold()));
            thermometerReadingThresholdPref.setOnPreferenceChangeListener((pref, value) -> {
                try {
                    // Same parsing as the fever threshold, stored under its own property key.
                    float thermometerReadingThreshold = Float.parseFloat((String) value);
                    propertyStore.putFloat("readingThermometerThreshold", thermometerReadingThreshold);
                    return true;
                } catch (NumberFormatException ex) {
                    appContext.getLogger().error("SettingsActivity", "thermometer reading threshold parse error", ex);
                    return false;
                }
            });
        }
    }

    /**
     * Sets thermometer preference events pause interval listener
     *
     * @param propertyStore PropertyStore property store
     * @param sharedStore SharedStore shared store
     */
    private void setThermometerPrefEventsPauseChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        EditTextPreference thermometerEventsPausePref = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_events_pause_key));
        if (thermometerEventsPausePref != null) {
            thermometerEventsPausePref.setText(String.valueOf(sharedStore.getPrefThermometerEventsPause()));
            thermometerEventsPausePref.setOnPreferenceChangeListener((pref, value) -> {
                try {
                    // The pause must parse as an int. A decimal like "1.5" is logged and rejected.
                    int thermometerEventsPause = Integer.parseInt((String) value);
                    propertyStore.putInt("thermometerEventsPause", thermometerEventsPause);
                    return true;
                } catch (NumberFormatException ex) {
                    appContext.getLogger().error("SettingsActivity", "thermometer events pause parse error", ex);
                    return false;
                }
            });
        }
    }

    private void setExtraValuePrefParameters() {
        // Opens the extra value editor. The lookup tolerates the preference being absent.
        Preference extraInfoPref = findPreference(getString(R.string.pref_extra_info_key));
        if (extraInfoPref != null) {
            extraInfoPref.setOnPreferenceClickListener((pref) -> {
                Intent settingsExtraValueIntent = SettingsExtraValueActivity.newIntent(this);
                startActivity(settingsExtraValueIntent);
                return true;
            });
        }
    }

    private void setLocalConfigPrefParameters(AndroidPropertyStore propertyStore) {
        Preference localConfigPref = findPreference(getString(R.string.pref_local_config_key));
        if (localConfigPref != null) {
            SharedStore sharedStore = AppContext.getInstance().getSharedStore();
            // The external storage root is captured once, both to start the chooser and to strip
            // the root from the chosen path.
            String extRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            localConfigPref.setSummary(getLocalConfigSummary(sharedStore));
            localConfigPref.setOnPreferenceClickListener((pref) -> {
                new SimpleFileDialog(this, "FolderChoose", path -> {
                    // The chosen path is stored relative to the external root, with a trailing
                    // slash. For example, root "/storage/emulated/0" and choice
                    // "/storage/emulated/0/evbetia/conf" give "/evbetia/conf/".
                    String localPath = path.substring(path.lastIndexOf(extRoot) + extRoot.length()) + "/";
                    propertyStore.putString("localConfigPath", localPath);
                    localConfigPref.setSummary(getLocalConfigSummary(sharedStore));
                }).chooseFileOrDirectory(extRoot + sharedStore.getLocalConfigPath());
                return true;
            });
        }
    }

    private String getLocalConfigSummary(SharedStore sharedStore) {
        // The summary is read from the shared store rather than from the property store write
        // above.
        String path = sharedStore.getLocalConfigPath();
        // Display only. For example, "/evbetia/conf/" is shown as "/conf/", while the stored path
        // keeps the segment.
        if (!TextUtils.isEmpty(path) && path.contains("/evbetia")) {
            path = path.replace("/evbetia", "");
        }
        return path;
    }

    /**
     * Sets WebView preferences parameters
     *
     * @param propertyStore AndroidPropertyStore the Android property store
     * @param sharedStore SharedStore the shared store
     */
    private void setWebViewPrefsParameters(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        // Sets up the two WebView settings: the trust-all-SSL switch and the custom user agent
        // text.
        setWebViewPrefTrustAllSsl(propertyStore, sharedStore);
        setWebViewPrefCustomUserAgent(propertyStore);
    }

    /**
     * Sets trust all SSL certificates preference for WebView
     *
     * @param propertyStore PropertyStore
     * @param sharedStore SharedStore
     */
    private void setWebViewPrefTrustAllSsl(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        SwitchPreference trustAllSslPref = (SwitchPreference) findPreference(getString(R.string.pref_webview_trust_ssl_key));
        if (trustAllSslPref != null) {
            // The initial state comes from the shared store, and only Boolean values are stored.
            trustAllSslPref.setChecked(sharedStore.getPrefWebViewTrustAllSSL());
            trustAllSslPref.setOnPreferenceChangeListener((pref, value) -> {
                if (value instanceof Boolean) {
                    propertyStore.putBoolean("webviewTrustAllSSL", (boolean)value);
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Sets custom user agent preference for WebView
     *
     * @param propertyStore PropertyStore
     */
    private void setWebViewPrefCustomUserAgent(AndroidPropertyStore propertyStore) {
        EditTextPreference customUserAgentPref = (EditTextPreference) findPreference("pref_webview_custom_user_agent_key");
        if (customUserAgentPref != null) {
            // The user agent is stored as entered. The summary changes only after an edit:
            // non-empty text shows "Custom User Agent", and empty text shows "Default User Agent".
            customUserAgentPref.setOnPreferenceChangeListener((pref, value) -> {
                String customUserAgent = (String) value;
                propertyStore.putString("webviewCustomUserAgent", customUserAgent);
                if (!TextUtils.isEmpty(customUserAgent)) {
                    customUserAgentPref.setSummary("Custom User Agent");
                } else {
                    customUserAgentPref.setSummary("Default User Agent");
                }
                return true;
            });
        }
    }
    /**
     * After 3000 ms on the UI thread, the delete option is re-enabled or disabled to match the
     * current device owner status.
     */
    private void refreshDeviceOwnerState() {
        appContext.runOnUIThread(() -> {
            Preference delDevOwnerPref = findPreference("pref_delete_device_owner_key");
            if (delDevOwnerPref != null) {
                delDevOwnerPref.setEnabled(DeviceAdminHelper.isDeviceOwner(getApplicationContext()));
            }
        }, 3000);
    }

    private void setDeviceOwnerPrefsParameters() {
        Preference delDevOwnerPref = findPreference("pref_delete_device_owner_key");
        if (delDevOwnerPref != null) {
            boolean deviceOwnerSupported = DeviceAdminHelper.isDeviceOwnerSupported();
            // The option is enabled only when device owner is supported and the app currently
            // holds it. The click listener is attached only when device owner is supported.
            delDevOwnerPref.setEnabled(deviceOwnerSupported && DeviceAdminHelper.isDeviceOwner(getApplicationContext()));
            if (deviceOwnerSupported) {
                delDevOwnerPref.setOnPreferenceClickListener((pref) -> {
                    try {
                        // A failure to clear is shown as an error toast, and the option keeps its
                        // state.
                        DeviceAdminHelper.clearDeviceOwner(appContext);
                    } catch (Exception e) {
                        toast.error.show(e.getMessage(), e);
                        return true;
                    }
                    // After clearing, the option is disabled at once. Two checks are scheduled
                    // 3000 ms later: one refreshes the enabled state, and the other reports
                    // success, or warns and re-enables the option if owner status persists.
                    delDevOwnerPref.setEnabled(false);
                    refreshDeviceOwnerState();
                    appContext.runOnUIThread(() -> {
                        if (DeviceAdminHelper.isDeviceOwner(getApplicationContext())) {
                            toast.warn.show("Device owner cleared but admin status is still set");
                            delDevOwnerPref.setEnabled(true);
                        } else {
                            toast.success.show("Device owner cleared");
                        }
                    }, 3000);
                    return true;
                });
            }
        }
    }

    private void setUseLocalPropertiesPrefsParameters(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        SwitchPreference useLocalPropertiesPref = (SwitchPreference) findPreference("useLocalProperties");
        if (useLocalPropertiesPref != null) {
            // The initial state comes from the shared store, and only Boolean values are written
            // back.
            useLocalPropertiesPref.setChecked(sharedStore.getPrefUseLocalProperties());
            useLocalPropertiesPref.setOnPreferenceChangeListener((pref, value) -> {
                if (value instanceof Boolean) {
                    propertyStore.putBoolean("useLocalProperties", (boolean)value);
                    return true;
                }
                return false;
            });
        }
    }

    private void setResetNextItemCountdownParameters(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        SwitchPreference resetNextItemCountdownPref = (SwitchPreference) findPreference("resetNextItemCountdown");
        if (resetNextItemCountdownPref != null) {
            // Same switch pattern: initialized from the shared store and stored as a Boolean on
            // change.
            resetNextItemCountdownPref.setChecked(sharedStore.getPrefResetNextItemCountdown());
            resetNextItemCountdownPref.setOnPreferenceChangeListener((pref, value) -> {
                if (value instanceof Boolean) {
                    propertyStore.putBoolean("resetNextItemCountdown", (boolean)value);
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Sets up the vendor id and then the product id preference.
     */
    private void setSerialEventsParameters(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        setSerialEventsVendorIdParameters(propertyStore, sharedStore);
        setSerialEventsProductIdParameters(propertyStore, sharedStore);
    }

    private void setSerialEventsVendorIdParameters(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        EditTextPreference pref = (EditTextPreference) findPreference("serialEventsVendorId");
        if (pref != null) {
            // The id must parse as a decimal int. Values that do not parse are rejected without
            // logging, unlike the web server fields.
            pref.setText(String.valueOf(sharedStore.getPrefSerialEventsVendorId()));
            pref.setOnPreferenceChangeListener((p, value) -> {
                try {
                    int serialEventsVendorId = Integer.parseInt((String) value);
                    propertyStore.putInt("prefSerialEventsVendorId", serialEventsVendorId);
                    return true;
                } catch (NumberFormatException ex) {
                    return false;
                }
            });
        }
    }

    private void setSerialEventsProductIdParameters(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        EditTextPreference pref = (EditTextPreference) findPreference("serialEventsProductId");
        if (pref != null) {
            // Same decimal int parsing as the vendor id, stored under its own key.
            pref.setText(String.valueOf(sharedStore.getPrefSerialEventsProductId()));
            pref.setOnPreferenceChangeListener((p, value) -> {
                try {
                    int serialEventsProductId = Integer.parseInt((String) value);
                    propertyStore.putInt("prefSerialEventsProductId", serialEventsProductId);
                    return true;
                } catch (NumberFormatException ex) {
                    return false;
                }
            });
        }
    }

    private void setOpenApiIntegrationSettingsActivity() {
        // This lookup has no null check, so "apiIntegrationSettings" must exist in the settings
        // XML.
        Preference pref = findPreference("apiIntegrationSettings");
        pref.setOnPreferenceClickListener(p -> {
            Intent intent = new Intent(SettingsActivity.this, CustomApiSettingsActivity.class);
            startActivity(intent);
            return true;
        });
    }

    /**
     * Moves the cache in the background while a non-cancelable progress dialog blocks the screen.
     * The new location is saved only after the move returns, and the result is reported on the UI
     * thread.
     */
    @SuppressWarnings("StaticFieldLeak")
    private class MoveCacheTask extends AsyncTask<String, Void, Void> {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs those two steps in
         * order, so the value is visible by the time it is read.
         */
        Throwable exception = null;
        /**
         * Created when the task is constructed, which happens in the preference change listener on
         * the UI thread.
         */
        ProgressDialog progress = new ProgressDialog(SettingsActivity.this);

        @Override
        protected void onPreExecute()
        {
            progress.setTitle("Moving");
            progress.setMessage("Wait while moving old cache files to the new location...");
            progress.setCancelable(false); //disable dismiss by tapping outside of the dialog
            progress.show();
        }

        @Override
        @SuppressLint("ApplySharedPref")
        protected Void doInBackground(String... params)
        {
            try {
                // The task expects exactly one argument, the new location, which is what the
                // cacheLocation listener passes.
                if ( params.length != 1 ) {
                    throw new RuntimeException("params size should be exactly 1");
                }
                String newLocation = params[0];
                IAndroidAppContext appContext = AndroidAppContext.getInstance();
                // The directory is moved before the location is saved, so if the move throws, the
                // old location stays stored.
                appContext.getCacheManager().moveCacheDir( appContext.getCacheDirectory(newLocation) );

                //save the new location
                SharedPreferences prefs =  SettingsActivity.this.getPreferenceManager().getSharedPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("cacheLocation", newLocation);
                editor.commit(); //synchronous write
            } catch( Throwable ex) {
                exception = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voidres) {
            progress.dismiss();
            // On success, the preference re-reads the value committed in the background (restore
            // flag true), because its listener returned false and never saved the value itself.
            if ( exception != null ) {
                Toast.makeText(SettingsActivity.this, "Failed to move cache directory: " + exception.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                ((CacheLocationPreference)findPreference("cacheLocation")).onSetInitialValue(true, null);
            }
        }
    }

}
