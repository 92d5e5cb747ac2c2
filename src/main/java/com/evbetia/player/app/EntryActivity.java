/*
 * Start screen of the player: it shows the saved screen key, lets the user type a key or, when
 * logged in, pick one from a server-fetched list, and launches ViewerActivity with that key.
 * onCreate applies key/value overrides passed in the intent, wires the widgets, reads the local
 * config file and then may start playback at once (fast restart, autostart or a key sent by a
 * launcher). onResume rebinds the user and content services when the user service instance has
 * changed, shows or hides the parameter-key box and reruns the permission checks; onPause saves
 * the parameter key. The screen key, autostart flag and parameter key live in SharedStore, while
 * the last picked screen's key and name live in the user profile properties so its label can be
 * rebuilt later. onCreate also installs a process-wide uncaught-exception handler that reports the
 * error, asks for a fast start and kills the process.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.app.data.models.LocalConfig;
import com.evbetia.player.app.event.twt.TWTEventsHandler;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.report.AppReportManager;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.content.ScreenEntity;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.LocalConfigurationManager;
import com.evbetia.player.app.widgets.LoginBox;
import com.evbetia.player.util.ActivityInvoker;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.permissions.AutoStartPermissionHandler;
import com.evbetia.player.util.permissions.verifier.AppPermissionVerifiers;
import com.powerportalz.android.player.R;

import de.akquinet.android.androlog.Log;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

/**
 * Start screen where the user enters or selects the screen key before starting playback.
 */
public class EntryActivity extends Activity {

    /**
     * Intent action that stops onCreate from autostarting playback; a pending fast restart still
     * starts it.
     */
    public static final String ACTION_SHOW_NO_AUTOSTART = "view.noautostart";

    /**
     * Intent extra holding a screen key; when it is non-empty, checkExtraFromLauncher stores the
     * key and starts playback with it directly.
     */
    private static final String PLAYER_SCREEN_KEY_EXTRA = "PLAYER_SCREEN_KEY_EXTRA";
    /**
     * Intent extra whose non-empty value is passed to TWTEventsHandler as the user name.
     */
    private static final String PLAYER_TWT_USERNAME_EXTRA = "PLAYER_TWT_USERNAME_EXTRA";

    /**
     * Passes onActivityResult calls on to handlers registered through it, such as the autostart
     * permission request below.
     */
    private final ActivityInvoker.ActivityCallbackRouter activityCallbackRouter = new ActivityInvoker.ActivityCallbackRouter(this);
    /**
     * Built during field initialisation, so it relies on AndroidAppContext.getInstance() already
     * being usable before onCreate runs.
     */
    private final AutoStartPermissionHandler autoStartPermissionHandler = new AutoStartPermissionHandler(this,
            getAppContext(), activityCallbackRouter);
    /**
     * True until onCreate autostarts once, so an autostart happens at most once for each instance
     * of this activity.
     */
    private boolean firstStart = true;

    private LoginBox loginBox;

    private EditText etScreenKey;
    private EditText etScreenKeyLabel;
    private Button btChooseScreen;

    /**
     * Exactly one of these two panes is visible at a time: the input pane holds the editable key,
     * and the select pane holds the label plus the choose button.
     */
    private ViewGroup screenKeyInputPane;
    private ViewGroup screenKeySelectPane;
    private EditText etParamKey;

    private PopupWindow selectScreenPopup;
    private LinearLayout selectScreenView;

    UserService userService;
    AppContentService contentService;

    /**
     * Set only while uncheckAutoStartDisplayOnly unticks the box, so the checkbox listener leaves
     * the stored autostart preference as it is.
     */
    private boolean skipAutoStartUncheckListener = false;

    /**
     * One-shot listener: both callbacks remove it from the content service before filling the
     * popup, so each listScreens call updates the popup at most once.
     */
    IServiceResultListener<List<ScreenEntity>> screenListListener = new IServiceResultListener<List<ScreenEntity>>() {
        @Override
        public void onResult(AbstractHttpService.AsyncRequestToken asyncRequestToken, List<ScreenEntity> entities) {

            // Removed first, so a later list result cannot redraw a popup that has already been
            // handled.
            contentService.getScreenListListeners().removeListener(screenListListener);
            // Replaces the progress bar and "Loading" text that showSelectScreenPopup placed in
            // the popup.
            selectScreenView.removeAllViews();
            ListView lv = new ListView(selectScreenView.getContext());

            lv.setAdapter(new ArrayAdapter<>(selectScreenView.getContext(), R.layout.white_listviewitem, entities));

            lv.setBackgroundColor(Color.WHITE);
            lv.setCacheColorHint(Color.WHITE);
            lv.setFocusable(true);
            lv.setClickable(true);

            // Stays -1 when the current key matches no entity; in that case no row is preselected.
            // For example, with key "B2" and entities keyed A1, B2, C3, the index becomes 1.
            int selectedIndex = -1;

            String key = etScreenKey.getText().toString();
            for (int i = 0; i < entities.size(); i++) {
                if (key.equals(entities.get(i).key)) {
                    selectedIndex = i;
                    break;
                }
            }

            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setSelected(true);
            if (selectedIndex >= 0) {
                lv.setSelection(selectedIndex);
            }

            // Picking a row stores that screen and closes the popup; the position check skips
            // negative positions.
            lv.setOnItemClickListener((parent, view, position, id) -> {
                if (position >= 0) {
                    setSelectedScreen(entities.get(position));
                    dismissSelectScreenPopup();
                }
            });
            selectScreenView.addView(lv);
        }

        @Override
        public void onError(AbstractHttpService.AsyncRequestToken asyncRequestToken, Exception exception, String message) {
            ILogger logger = getAppContext().getLogger();
            if (logger.isDebug(this)) {
                logger.debug(this, message, exception);
            }
            contentService.getScreenListListeners().removeListener(screenListListener);
            selectScreenView.removeAllViews();

            TextView tv = new TextView(selectScreenView.getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setText(message);
            tv.setTextSize(13);
            tv.setTextColor(Color.RED);
            selectScreenView.addView(tv);
        }
    };
    /**
     * Registered for both login and logout events, so the choose button is shown or hidden
     * whenever the login state changes.
     */
    Runnable onLoginChanged = () -> setupUser();
    /**
     * Assigned at the end of onCreate and run on every onResume, which therefore depends on
     * onCreate having set it.
     */
    Runnable verifyPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cancels the pending start alarm and stops the guard monitor before anything else, since
        // this screen is now in the foreground.
        App.cancelStartAlarm();
        final IAndroidAppContext appContext = getAppContext();
        appContext.getApplicationServices().getGuardMonitor().guardMonitorStop(getApplicationContext());

        // Runs before setContentView, so the autostart checkbox lookup inside it can come back
        // null; the override code checks for that.
        overridePreferences(getIntent());
        AppContext.logger().info(this, "onCreate action=" + getIntent().getAction());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        // autoStart checkbox
        final CheckBox cbAutoStart = setupAutostartCheckBox();

        // The listener will handle the first touch event,
        // but for the subsequent tap to work we have to perform the click for mouse events (or when accessibility is enabled)
        View autoStartFrame = findViewById(R.id.cbAutoStartFrame);
        autoStartFrame.setClickable(true);
        // On ACTION_DOWN the frame toggles the box itself and consumes the event. Any other action
        // is passed to performClick, whose result is returned.
        autoStartFrame.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cbAutoStart.setChecked(!cbAutoStart.isChecked());
                v.performClick();
                return true;
            }
            return v.performClick();
        });

        // forceNotifications
        final CheckBox cbForceNotifications = findViewById(R.id.cbForceNotifications);
        cbForceNotifications.setChecked(getSharedStore().isForceNotifications());
        // The preference is written on every change, so the box and the store stay in step.
        cbForceNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> getSharedStore().setForceNotifications(isChecked));

        // force notifications visible only in debug
        View notificationFrame = findViewById(R.id.cbForceNotificationsFrame);
        notificationFrame.setClickable(true);
        notificationFrame.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cbForceNotifications.setChecked(!cbForceNotifications.isChecked());
                v.performClick();
                return true;
            }
            return v.performClick();
        });

        // The frame stays INVISIBLE rather than GONE, so it keeps its space in the layout.
        if (!appContext.getEnvConf().isDebug()) {
            notificationFrame.setVisibility(View.INVISIBLE);
        }


        displayAppVersion();

        loginBox = findViewById(R.id.loginBox);

        screenKeyInputPane = findViewById(R.id.screenKeyInputPane);
        screenKeySelectPane = findViewById(R.id.screenKeySelectPane);

        etScreenKey = findViewById(R.id.etScreenKey);
        etScreenKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        etScreenKeyLabel = findViewById(R.id.etScreenKeyLabel);
        // Only the no-suggestions flag is set, with no input class.
        etScreenKeyLabel.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        btChooseScreen = findViewById(R.id.btChooseScreen);
        Button btEditReturn = findViewById(R.id.btEditReturn);

        Button btEditKey = findViewById(R.id.btEditKey);
        btEditKey.setOnClickListener(view -> startKeyEdit());
        btEditReturn.setOnClickListener(view -> endKeyEdit());

        btChooseScreen.setOnClickListener(view -> showSelectScreenPopup());

        // Start the activity with the previous used screen key
        final SharedStore sharedStore = getSharedStore();
        // The stored key is shown first; checkLocalConfig and the launcher extra may replace it
        // later in onCreate.
        String screenKey = sharedStore.getScreenKey();

        AppContext.logger().info(this, "entry initial screen key=" + screenKey);

        etScreenKey.setText(screenKey);

        // Any editor action, such as Done on the soft keyboard, ends editing and switches back to
        // the label pane.
        etScreenKey.setOnEditorActionListener((v, actionId, event) -> {
            endKeyEdit();
            return true;
        });

        // Opens the soft keyboard whenever the key field gains focus.
        etScreenKey.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                etScreenKey.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etScreenKey, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        etScreenKeyLabel.setLongClickable(true);
        // A long press on the label always opens key editing, even for a logged-in user whose
        // click would open the screen list.
        etScreenKeyLabel.setOnLongClickListener(view -> {
            startKeyEdit();
            return true;
        });
        etScreenKeyLabel.setOnClickListener(view -> replaceEditScreenKeyLabel());
        etScreenKeyLabel.setOnKeyListener((view, keyCode, keyEvent) -> {
            // Confirm-style keys from keyboards, gamepads and D-pads all act like a click on the
            // label.
            Set<Integer> keys = CollectionsUtil.immutableSet(
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_BUTTON_SELECT,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER
            );

            // Acts on key release only, and returns false so the event still goes on to the view's
            // default handling.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && keys.contains(keyCode)) {
                replaceEditScreenKeyLabel();
            }
            return false;
        });

        Button btOk = findViewById(R.id.btOk);
        btOk.setOnClickListener(v -> startPlay(false));

        final Button btClear = findViewById(R.id.btClear);
        // Looks the key field up again instead of using etScreenKey; both refer to the same view
        // id.
        btClear.setOnClickListener(v -> {
            final EditText editText = findViewById(R.id.etScreenKey);
            editText.setText("");
        });

        ImageView logoImageView = findViewById(R.id.logoImageView);
        logoImageView.setOnClickListener(view -> startPlay(false));

        View btSettings = findViewById(R.id.btSettings);
        btSettings.setOnClickListener(v -> startSettingsActivity());

        etParamKey = findViewById(R.id.etParamKey);
        // The parameter key is saved both on an editor action and when the field loses focus, and
        // onPause saves it again.
        etParamKey.setOnEditorActionListener((v, actionId, event) -> {
            getAppContext().getSharedStore().setContentParamsKey(v.getText().toString());
            return true;
        });
        etParamKey.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                getAppContext().getSharedStore().setContentParamsKey(((EditText) v).getText().toString());
            }
        });

        // Initialize screen services later on the UI thread

        getWindow().getDecorView().post(() -> getAppContext().initScreenServices());

        // Open the viewer screen immediately if autoStart was set to true,
        // otherwise wait for the user to press the start button
        boolean fastRestart = appContext.getAppRuntimeProperties().clearFastRestart();
        if (AppContext.logger().isDebug(this)) {
            if (fastRestart)
                AppContext.logger().debug(this, "EntryActivity fast restart requested by configuration");
            else
                AppContext.logger().debug(this, "EntryActivity fast restart requested: false");
        }
        // Must run before the autostart check, because a screen key from the local config replaces
        // the text that startPlay reads.
        checkLocalConfig();
        // a screen key from the launcher starts play itself (checkExtraFromLauncher below)
        boolean launcherStart = !TextUtils.isEmpty(getIntent().getStringExtra(PLAYER_SCREEN_KEY_EXTRA));
        // A launcher key suppresses autostart here because checkExtraFromLauncher starts playback
        // itself, so the viewer is not launched twice. With no launcher key, fast restart or the
        // first autostart of this instance will start it.
        if (!launcherStart && (fastRestart || (sharedStore.isAutoStart() && firstStart))) {
            firstStart = false;
            // Autostart honours ACTION_SHOW_NO_AUTOSTART, but a fast restart does not.
            if (fastRestart || (!ACTION_SHOW_NO_AUTOSTART.equals(getIntent().getAction()))) {
                startPlay(fastRestart);
            }
        }

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Replaces the handler for every thread in the process. Each step sits in its own
                // try, so a failure while reporting still lets the restart request and the process
                // kill go ahead.
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        try {
                            Log.wtf(this, "uncaught global exception", ex);
                            System.out.println("killing process due to uncaught exception");
                            AppContext.getInstance().reportUnexpectedError(null, "uncaught global exception", ex);
                            // saves the queued reports before the process ends
                            KoinJavaComponent.<AppReportManager>get(AppReportManager.class).shutdown();
                        } catch (Throwable t) {
                            // do nothing
                        }
                        try {
                            // Asks App to schedule a fast start with the value 2000 before the
                            // process is killed, so the player comes back up.
                            App.requestFastStart(EntryActivity.this.getApplicationContext(), 2000);
                        } catch (Throwable t) {
                            System.out.println("request restart failed");
                        }
                        Process.killProcess(Process.myPid());
                    }
                });
            }
        });

        checkExtraFromLauncher();

        // On Android TV these two buttons are hidden, leaving the editor actions and keys to
        // finish and clear editing.
        hideButtonsIfNoTouchScreen(btClear, btEditReturn);
        // The verifier gets uncheckAutoStartDisplayOnly as its UI switch, so a failed autostart
        // permission check unticks the box without changing the stored preference.
        verifyPermissions = () -> AppPermissionVerifiers.verifyAll(this, appContext,
                AutoStartPermissionHandler.getVerifier().
                        withUiSwitch(this::uncheckAutoStartDisplayOnly)
        );
    }

    /**
     * Acts only when enabled is false. It sets the flag around setChecked(false) so that the
     * change listener skips setAutoStart(false).
     */
    void uncheckAutoStartDisplayOnly(boolean enabled) {
        if (!enabled) {
            CheckBox cbAutoStart = findViewById(R.id.cbAutoStart);
            skipAutoStartUncheckListener = true;
            cbAutoStart.setChecked(false);
            skipAutoStartUncheckListener = false;
        }
    }

    private CheckBox setupAutostartCheckBox() {
        // autoStart checkbox
        final CheckBox cbAutoStart = findViewById(R.id.cbAutoStart);
        cbAutoStart.setChecked(getSharedStore().isAutoStart());
        // Ticking stores true right away when autostart is allowed. Otherwise it asks for the
        // permission and afterwards stores and shows whether autostart is now allowed. Unticking
        // stores false unless the display-only flag is set.
        cbAutoStart.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (autoStartPermissionHandler.canAutoStart()) {
                    setAutoStart(cbAutoStart, true);
                } else {
                    autoStartPermissionHandler.requestAutoStartPermission(() -> {
                        setAutoStart(cbAutoStart, autoStartPermissionHandler.canAutoStart());
                        return null;
                    });
                }
            } else {
                if (!skipAutoStartUncheckListener)
                    getSharedStore().setAutoStart(false);
            }
        });
        return cbAutoStart;
    }

    /**
     * setChecked fires the change listener again when the state actually changes. For example, a
     * denied permission sets false, and the listener then also stores false.
     */
    private void setAutoStart(CheckBox cbAutoStart, boolean value) {
        getSharedStore().setAutoStart(value);
        cbAutoStart.setChecked(value);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The router sees the result before the superclass, so permission requests made through it
        // can complete.
        activityCallbackRouter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void hideButtonsIfNoTouchScreen(View... buttons) {
        // Only Android TV devices are treated as having no touch screen here; on every other
        // device the buttons stay as they are.
        if (AndroidUtil.isAndroidTv(this)) {
            getAppContext().getLogger().debug(this, "Device is Android TV. hiding buttons");
            for (View button : buttons) {
                button.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        IDependenciesProvider appContext = getAppContext();
        SharedStore sharedStore = appContext.getSharedStore();

        final ViewGroup paramKeyBox = findViewById(R.id.paramKeyBox);
        final TextView lbParamKey = findViewById(R.id.tvParamKey);

        etParamKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Kept in a field so onPause knows whether the parameter-key field is on screen and should
        // be saved.
        isParamKeyVisible = sharedStore.isContentParamsVisible();

        String paramKeyLabel = sharedStore.getContentParamsName();
        // The box is shown only when the store says it is visible and a label name is set. For
        // example, with the name "Store", the label reads "Store:" and the hint reads "NO Store".
        // Otherwise the flag is forced to false.
        if (isParamKeyVisible && !StringUtils.isBlank(paramKeyLabel)) {
            lbParamKey.setText(paramKeyLabel + ":");
            etParamKey.setText(appContext.getSharedStore().getContentParamsKey());
            etParamKey.setHint("NO " + paramKeyLabel);
            paramKeyBox.setVisibility(View.VISIBLE);
        } else {
            paramKeyBox.setVisibility(View.GONE);
            isParamKeyVisible = false;
        }


        super.onResume();

        getAppContext().getLogger().trace(this, "onResume");


        // Runs on every resume, so returning from SettingsActivity with a different user service
        // rebinds the login box, services and labels.
        initLogin();

        verifyPermissions.run();
    }

    @Override
    protected void onPause() {
        // Saved only while the box is visible, so a hidden field never overwrites the stored key.
        if (isParamKeyVisible) {
            getAppContext().getSharedStore().setContentParamsKey(etParamKey.getText().toString());
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The user service can outlive this activity, so the listeners are removed here before the
        // login box is released.
        removeLoginListeners();
        loginBox.release();
        super.onDestroy();
    }

    // the user service outlives this screen: its listeners let go of it
    private void removeLoginListeners() {
        if (userService != null) {
            userService.getLoggedInListeners().removeListener(onLoginChanged);
            userService.getLoggedOutListeners().removeListener(onLoginChanged);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        getAppContext().getLogger().trace(this, "onNewIntent " + intent.getAction());
        // The new intent is set before checkExtraFromLauncher, because that method reads
        // getIntent().
        setIntent(intent);
        checkExtraFromLauncher();
        overridePreferences(intent);

        boolean fastRestart = getAppContext().getAppRuntimeProperties().clearFastRestart();
        if (AppContext.logger().isDebug(this)) {
            if (fastRestart)
                AppContext.logger().debug(this, "EntryActivity onNewIntent: fast restart requested by configuration");
        }
        // An intent whose action is "startPlay" starts playback with the current key field, as
        // does a pending fast restart.
        if (fastRestart || "startPlay".equals(intent.getAction())) {
            startPlay(fastRestart);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Label click behaviour: if the input pane is already open it refocuses the field; if the user
     * is logged out it opens key editing; if the user is logged in it toggles the screen list
     * popup.
     */
    private void replaceEditScreenKeyLabel() {
        if (screenKeyInputPane.getVisibility() == View.VISIBLE) {
            // Focus is requested in a post, so it is applied after the current event has been
            // handled.
            etScreenKey.post(() -> etScreenKey.requestFocus());
        } else if (!userService.isLoggedIn()) {
            screenKeySelectPane.setVisibility(View.GONE);
            screenKeyInputPane.setVisibility(View.VISIBLE);
            etScreenKey.selectAll();
            etScreenKey.requestFocus();
            etScreenKey.post(() -> etScreenKey.requestFocus());
        } else
            showSelectScreenPopup();

    }

    private void displayAppVersion() {
        try {
            String packageName = getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            TextView tvVersion = findViewById(R.id.version);

            String versionPart = " " + packageInfo.versionName;
            // For example, a package "com.example.player" in debug mode gets " dev (example)"
            // added after its version name.
            if (getSharedStore().isDebug() || packageName.contains("signagetest")) {
                versionPart += " dev (" + packageName.replace("com.", "")
                        .replace(".android.player", "")
                        .replace(".player", "") + ")";
            }

            String versionText = getString(R.string.versionLabel, versionPart);

            tvVersion.setText(versionText);
        } catch (Exception ignore) {
            AppContext.logger().debug(this, "can't extract package info");
        }
    }

    /**
     * Removes the listener so a late list result has nothing to draw on, then clears both fields
     * so the next showSelectScreenPopup builds a new popup.
     */
    private void dismissSelectScreenPopup() {
        if (selectScreenPopup != null) {
            contentService.getScreenListListeners().removeListener(screenListListener);
            selectScreenPopup.dismiss();
            selectScreenPopup = null;
            selectScreenView = null;
        }
    }

    private void showSelectScreenPopup() {

        // A second call while the popup is open closes it, so the choose button and the label act
        // as a toggle.
        if (selectScreenPopup != null) {
            dismissSelectScreenPopup();
            return;
        }

        // Does nothing while the key is being typed, because the popup is anchored to the label in
        // the select pane.
        if (screenKeySelectPane.getVisibility() == View.VISIBLE) {

            Context ctx = screenKeySelectPane.getContext();

            selectScreenView = new LinearLayout(ctx);
            selectScreenView.setOrientation(LinearLayout.VERTICAL);

            ProgressBar pb = new ProgressBar(ctx);
            pb.setLayoutParams(new LinearLayout.LayoutParams(32, 32));

            selectScreenView.addView(pb);

            TextView textView = new TextView(ctx);
            textView.setGravity(Gravity.CENTER);
            textView.setText("Loading screen list...");
            textView.setTextColor(Color.BLACK);
            selectScreenView.addView(textView);

            selectScreenView.setBackgroundColor(Color.WHITE);
            selectScreenView.setGravity(Gravity.CENTER);
            selectScreenView.setPadding(0, 20, 0, 20);
            selectScreenView.requestFocus();

            // Created with width 0 and then sized to the label's current width, so the list lines
            // up under the label.
            selectScreenPopup = new PopupWindow(selectScreenView, 0, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            selectScreenPopup.setWidth(etScreenKeyLabel.getWidth());
            selectScreenPopup.setOutsideTouchable(true);
            selectScreenPopup.setTouchable(true);
            selectScreenPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

            // dismiss the popup on a touch outside of its content
            View.OnTouchListener onTouchListener = (view, event) -> {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if ((event.getX() < 0)
                            || (event.getX() > selectScreenView.getWidth())
                            || (event.getY() < 0)
                            || (event.getY() > selectScreenView.getHeight())) {

                        dismissSelectScreenPopup();

                        return true;
                    }

                }

                return false;
            };

            selectScreenPopup.setTouchInterceptor(onTouchListener);

            // The listener is added before the popup is shown and listScreens is called, so a
            // result that arrives quickly is not missed.
            contentService.getScreenListListeners().addListener(screenListListener);
            selectScreenPopup.showAsDropDown(etScreenKeyLabel, 0, -4);
            try {
                contentService.listScreens();
            } catch (Exception ex) {
                getAppContext().getLogger().error(this, "Error " + ex.getMessage(), ex);
                // A synchronous failure is sent through the same onError path with a null token,
                // so the popup shows the message instead of staying on "Loading".
                screenListListener.onError(null, ex, "Error " + ex.getMessage());
            }
        }
    }

    /**
     * Last screen picked from the list, or rebuilt by initLogin from the user profile properties.
     * endKeyEdit uses it to show the full label while the key is unchanged.
     */
    ScreenEntity lastSelectedScreen;

    private void setSelectedScreen(ScreenEntity screen) {
        if (screen != null) {
            lastSelectedScreen = screen;
            IDependenciesProvider appContext = getAppContext();
            // The key goes into SharedStore for playback, and the key and name go into the user
            // profile properties so initLogin can rebuild the label after a restart.
            appContext.getSharedStore().setScreenKey(screen.key);
            appContext.getUserProfileProperties().putString("selscreen.key", screen.key);
            appContext.getUserProfileProperties().putString("selscreen.name", screen.name);
            etScreenKey.setText(screen.key);
            etScreenKeyLabel.setText(screen.getLabel());
        }
    }

    private void startKeyEdit() {
        screenKeySelectPane.setVisibility(View.GONE);
        screenKeyInputPane.setVisibility(View.VISIBLE);
        etScreenKey.selectAll();
        etScreenKey.requestFocus();
    }

    private void endKeyEdit() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etScreenKey.getWindowToken(), 0);

        screenKeySelectPane.setVisibility(View.VISIBLE);
        screenKeyInputPane.setVisibility(View.GONE);
        etScreenKeyLabel.requestFocus();

        // The saved screen's label is kept only when the trimmed typed key still equals its key.
        // Otherwise a label is derived from the trimmed key alone.
        if (lastSelectedScreen != null && etScreenKey.getText().toString().trim().equals(lastSelectedScreen.key)) {
            etScreenKeyLabel.setText(lastSelectedScreen.getLabel());
        } else {
            etScreenKeyLabel.setText(ScreenEntity.getKeyLabel(etScreenKey.getText().toString().trim()));
        }
    }

    private static final String PARAM_PREFERENCES = "player.preferences";
    /**
     * The last applied override string. The same string arriving again, for example in onCreate
     * and then onNewIntent, is skipped; an intent without it resets this field.
     */
    String lastOverrideParameters = null;

    private void overridePreferences(Intent intent) {

        String applyParams =
                intent.getExtras() != null ?
                        intent.getExtras().getString(PARAM_PREFERENCES)
                        : null;

        if (applyParams == null) {
            getAppContext().getLogger().trace(this, "overridePreferences: no extra params, skip");
            lastOverrideParameters = null;
        } else {

            IAppContext appContext = AppContext.getInstance();

            ILogger logger = appContext.getLogger();

            if (lastOverrideParameters != null
                    && lastOverrideParameters.equals(applyParams)) {
                getAppContext().getLogger().trace(this, "overridePreferences: parameters did not change (got '" + applyParams + "')");
            } else {
                lastOverrideParameters = applyParams;
                getAppContext().getLogger().trace(this, "overridePreferences: got parameters '" + lastOverrideParameters + "'");
                try {

                    // Semicolons become line breaks so one string can hold several properties. For
                    // example, "startAtBoot=true;recordLogsEnabled=false" loads as two entries.
                    applyParams = applyParams.replace(';', '\n');
                    Properties props = new Properties();

                    props.load(new StringReader(applyParams));

                    for (Map.Entry<Object, Object> i : props.entrySet()) {
                        String key = i.getKey().toString();
                        String value = i.getValue().toString();

                        // Only these three keys have an effect; any other key in the string is
                        // ignored.
                        switch (key) {
                            case "screeenkey":

                                logger.info(this, "overriding preference screen key = " + value);

                                appContext.getSharedStore().setScreenKey(value);

                                break;

                            case "startAtBoot":

                                boolean startAtBoot = Boolean.parseBoolean(value);

                                logger.info(this, "overriding preference autostart = " + startAtBoot);

                                CheckBox cb = findViewById(R.id.cbAutoStart);

                                appContext.getSharedStore().setAutoStart(startAtBoot);

                                // The box shows the value read back from the store, and it is
                                // updated only if the layout has already been set.
                                if (cb != null) {
                                    cb.setChecked(getSharedStore().isAutoStart());
                                }
                                break;

                            case "recordLogsEnabled":
                                appContext.enableLogRecording(Boolean.parseBoolean(value), false);
                                break;
                        }
                    }
                } catch (Exception ex) {

                    logger.warn(this, "error parsing override parameters " + ex);
                }
            }
        }
    }

    private boolean isParamKeyVisible;

    private void initLogin() {

        final IAndroidAppContext appContext = getAppContext();
        // The services are rebound on the first call and whenever the context returns a different
        // user service instance; otherwise only the choose button's visibility is refreshed.
        if (userService == null || appContext.getUserService() != userService) {

            // Listeners on the previous user service are removed before switching, so that service
            // no longer calls this activity.
            removeLoginListeners();
            loginBox.init(appContext);

            userService = appContext.getUserService();

            contentService = appContext.createAppContentService();

            userService.validateServer();

            setupUser();

            userService.getLoggedInListeners().addListener(onLoginChanged);
            userService.getLoggedOutListeners().addListener(onLoginChanged);

            String screenKey = appContext.getSharedStore().getScreenKey();

            String selectedKey = appContext.getUserProfileProperties().getString("selscreen.key");
            String screenName;
            // The saved name is used only when the saved selection key is non-blank and equals the
            // current screen key. For example, stored key "A1" with selection "A1"/"Lobby" shows
            // the full label, while a changed key "B2" shows getKeyLabel("B2").
            if (!StringUtils.equals(screenKey, selectedKey) || StringUtils.isBlank(selectedKey)) {
                screenName = null;
            } else {
                screenName = appContext.getUserProfileProperties().getString("selscreen.name");
            }
            String label;
            if (!StringUtils.isBlank(screenName)) {
                lastSelectedScreen = new ScreenEntity();
                lastSelectedScreen.key = selectedKey;
                lastSelectedScreen.name = screenName;

                label = lastSelectedScreen.getLabel();
            } else {
                label = ScreenEntity.getKeyLabel(screenKey);
            }
            etScreenKey.setText(screenKey);
            etScreenKeyLabel.setText(label);
        }

        setupUser();
    }

    private void setupUser() {
        // Requires initLogin to have set userService; the login and logout listeners call this
        // too.
        boolean userLoggedIn = userService.isLoggedIn();
        btChooseScreen.setVisibility(userLoggedIn ? View.VISIBLE : View.GONE);
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void startPlay(boolean fastRestart) {
        Editable screenKeyText = etScreenKey.getText();
        // An empty key field shows a toast and starts nothing.
        if (screenKeyText != null && !screenKeyText.toString().isEmpty()) {
            startPlay(fastRestart, screenKeyText.toString());
        } else {
            Toast.makeText(this, "Please enter screen key", Toast.LENGTH_LONG).show();
        }
    }

    private void startPlay(boolean fastRestart, String screenKey) {
        AppContext.logger().info(this, "startPlay");
        // The key is stored before launching, so ViewerActivity and later runs of this screen see
        // the same key.
        getSharedStore().setScreenKey(screenKey);

        Intent intent = new Intent(EntryActivity.this, ViewerActivity.class);
        // When the store asks for it, this activity finishes and the viewer is opened with
        // CLEAR_TOP, so back does not return here.
        if (getSharedStore().isDismissStartScreen()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
        }

        if (fastRestart) {
            if (AppContext.logger().isDebug(this))
                AppContext.logger().debug(this, "EntryActivity startPlay: setting fast restart action for viewer");
            // Both the intent and the runtime properties are marked, so the viewer knows about the
            // fast restart and a later onCreate or onNewIntent here starts playback again.
            ViewerActivity.setFastRestart(intent);
            getAppContext().getAppRuntimeProperties().setFastRestart();
        }
        startActivity(intent);
    }

    private SharedStore getSharedStore() {
        return getAppContext().getSharedStore();
    }

    private IAndroidAppContext getAppContext() {
        return AndroidAppContext.getInstance();
    }

    private void checkLocalConfig() {

        // A local config may supply a screen key, which always wins. Its parameter key and name
        // are used only when the store has none yet.
        LocalConfig localConfig = LocalConfigurationManager.checkAndGetLocalConfigWithCustomPath();

        if (localConfig != null) {


            if (!TextUtils.isEmpty(localConfig.getScreenKey())) {
                etScreenKey.setText(localConfig.getScreenKey());
                getSharedStore().setScreenKey(localConfig.getScreenKey());
            }

            if (!TextUtils.isEmpty(localConfig.getParametersKey()) &&
                    TextUtils.isEmpty(getSharedStore().getContentParamsKey())) {
                getSharedStore().setContentParamsKey(localConfig.getParametersKey());
            }

            if (!TextUtils.isEmpty(localConfig.getParametersName()) &&
                    TextUtils.isEmpty(getSharedStore().getContentParamsName())) {
                getSharedStore().setContentParamsName(localConfig.getParametersName());
            }
        }
    }

    private void checkExtraFromLauncher() {
        if (getIntent() != null) {
            // A non-empty key from the launcher is shown, stored and played at once, without
            // checking autostart.
            if (!TextUtils.isEmpty(getIntent().getStringExtra(PLAYER_SCREEN_KEY_EXTRA))) {
                String screenKey = getIntent().getStringExtra(PLAYER_SCREEN_KEY_EXTRA);
                // Updates the field only when the layout views have been looked up, and stores the
                // key either way.
                if (etScreenKey != null) {
                    etScreenKey.setText(screenKey);
                }
                getSharedStore().setScreenKey(screenKey);
                startPlay(false, screenKey);
            }
            if (!TextUtils.isEmpty(getIntent().getStringExtra(PLAYER_TWT_USERNAME_EXTRA))) {
                TWTEventsHandler.getInstance().setTWTUserName(getIntent().getStringExtra(PLAYER_TWT_USERNAME_EXTRA));
            }

        }
    }
}
