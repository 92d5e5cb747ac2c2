/*
 * Compound view that signs the user in or out through the user service and shows the current
 * state. init must run before the button is used, since it is where the service is set. It
 * registers showState with the service's logged-in and logged-out listeners, and release removes
 * it again.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.user.UserService;
import com.powerportalz.android.player.R;

/**
 * User and password fields with a sign in / sign out button, backed by the UserService.
 */
public class LoginBox extends LinearLayout {

    private final EditText etUser;
    private final EditText etPassword;
    private final Button btLogin;
    private final TextView tvStatus;

    /**
     * Kept in a field so the same Runnable instance is added and removed; a fresh method reference
     * would be a different object and would not match the registered one.
     */
    private final Runnable onLoginChanged = this::showState;
    private UserService userService;

    public LoginBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.login_box, this);
        etUser = findViewById(R.id.etLoginUser);
        etPassword = findViewById(R.id.etLoginPassword);
        btLogin = findViewById(R.id.btLogin);
        tvStatus = findViewById(R.id.tvLoginStatus);
        btLogin.setOnClickListener(v -> signInOrOut());
    }

    public void init(IAndroidAppContext appContext) {
        // Drops listeners from an earlier init, so calling init again does not register the view
        // twice.
        release();
        userService = appContext.getUserService();
        userService.getLoggedInListeners().addListener(onLoginChanged);
        userService.getLoggedOutListeners().addListener(onLoginChanged);
        showState();
    }

    /** Lets go of the user service's listeners, which hold this view. */
    public void release() {
        if (userService != null) {
            userService.getLoggedInListeners().removeListener(onLoginChanged);
            userService.getLoggedOutListeners().removeListener(onLoginChanged);
        }
    }

    private void signInOrOut() {
        // When signed in, the button signs out; no view change is made here, it is left to the
        // listeners registered in init.
        if (userService.isLoggedIn()) {
            userService.logout();
            return;
        }
        // The button stays disabled until the login answers, so a second tap cannot start another
        // request meanwhile.
        btLogin.setEnabled(false);
        tvStatus.setText(R.string.loginBoxSigningIn);
        // The user name is trimmed but the password is sent exactly as typed.
        userService.login(etUser.getText().toString().trim(), etPassword.getText().toString(),
                new IServiceResultListener<String>() {
                    @Override
                    public void onResult(AbstractHttpService.AsyncRequestToken token, String user) {
                        // On success only the password field is cleared; the "signing in" status
                        // text stays until showState runs.
                        btLogin.setEnabled(true);
                        etPassword.setText("");
                    }

                    @Override
                    public void onError(AbstractHttpService.AsyncRequestToken token, Exception exception, String message) {
                        btLogin.setEnabled(true);
                        tvStatus.setText(message);
                    }
                });
    }

    private void showState() {
        boolean loggedIn = userService.isLoggedIn();
        etUser.setVisibility(loggedIn ? GONE : VISIBLE);
        etPassword.setVisibility(loggedIn ? GONE : VISIBLE);
        btLogin.setText(loggedIn ? R.string.loginBoxSignOut : R.string.loginBoxSignIn);
        tvStatus.setText(loggedIn ? getContext().getString(R.string.loginBoxSignedIn, userService.getUserName()) : "");
    }
}
