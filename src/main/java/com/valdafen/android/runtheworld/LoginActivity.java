/*
 * Login screen offering email registration, Facebook login, a separate login form and an offline
 * mode. Registration and Facebook login both first run CheckMembership. Its registerContinue
 * callback either opens RegisterActivity, or stores the code in codeFB and calls fbLogin, which
 * reuses an unexpired Facebook token or clicks the LoginButton, whose success callback calls
 * getProfile. getProfile sends the token and code to LoginFbWS and, on status 200, stores a
 * Facebook marker username and returns the LoginBO to the caller. onActivityResult passes on
 * results from the child screens and always forwards results to the Facebook callback manager.
 */
package com.valdafen.android.runtheworld;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.valdafen.android.runtheworld.bo.LoginBO;
import com.valdafen.android.runtheworld.utils.CheckMembership;
import com.valdafen.android.runtheworld.ws.LoginFbWS;

public class LoginActivity extends RtwBaseActivity {
    AccessToken accessToken;
    LoginButton loginButton;
    CallbackManager callbackManager;
    /**
     * Membership code for the Facebook route. It lives in a field because the success callback is
     * registered once and reads it later. It is saved under the CODE key across recreation.
     */
    private String codeFB;
    Activity activity;
    /**
     * Created only in getProfile and dismissed in its listener.
     */
    private ProgressDialog progressView = null;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;
        if (savedInstanceState != null) {
            // Restored before the callback is registered, so a Facebook result delivered to a
            // recreated activity still finds the code.
            codeFB = savedInstanceState.getString("CODE");
        }
        // The LoginButton reports its outcome only when onActivityResult passes results to this
        // manager.
        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions("email");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Reads codeFB at call time, so the code most recently set by the Facebook button
                // is used.
                getProfile(loginResult.getAccessToken(), codeFB);
            }

            // Cancel and error leave the screen as is; no progress dialog is open yet, because it
            // appears only in getProfile.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });
        actionProfile.setVisibility(View.GONE);

        TextView btSUMail = (TextView) findViewById(R.id.btSUMail);
        btSUMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new CheckMembership(app, context) {
                    @Override
                    protected void registerContinue(String code) {
                        // After the base handling, RegisterActivity opens with the code under the
                        // CODE extra; LoginReqCode routes its result back through
                        // onActivityResult.
                        super.registerContinue(code);
                        Intent i = new Intent(LoginActivity.this.context, RegisterActivity.class);
                        i.putExtra("CODE", code);
                        startActivityForResult(i, app.LoginReqCode);
                    }
                }.checkCode();
            }
        });

        final ImageButton btSUFb = (ImageButton) findViewById(R.id.btSUFB);
        btSUFb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new CheckMembership(app, context) {
                    @Override
                    protected void registerContinue(String code) {
                        super.registerContinue(code);
                        // Stored before fbLogin because the dialog path reaches getProfile only
                        // later, through the success callback.
                        codeFB = code;
                        fbLogin(code);
                    }
                }.checkCode();
            }
        });

        TextView twLogin = (TextView) findViewById(R.id.twLogin);
        twLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(context, LoginFormActivity.class);
                startActivityForResult(i, app.LoginReqCode);
            }
        });

        final Button btOffline = (Button) findViewById(R.id.btOffline);
        btOffline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cleared again in onResume when this screen comes back.
                app.offline = true;
                app.loginBO = new LoginBO("", "");
                Intent intent = new Intent(getApplication(), CitiesActivity.class);
                intent.putExtra("categoryId", 0);
                intent.putExtra("categoryName", "Offline");
                startActivity(intent);
            }
        });

        TextView version = (TextView) findViewById(R.id.tvVersion);
        version.setText("1.5");
        final ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
        // Posting defers the scroll until after layout, so fullScroll sees the final content
        // height.
        scroll.post(new Runnable() {
            public void run() {
                scroll.fullScroll(View.FOCUS_DOWN);
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String username = sharedPreferences.getString("Username", "");
        String password = sharedPreferences.getString("Password", "");

        // The offline button is shown only when stored offline path data is non-empty.
        if (!sharedPreferences.getString("offline_path_json", "").isEmpty()) {
            btOffline.setVisibility(View.VISIBLE);
        }

        // A stored username without a password means the last login went through Facebook
        if (!username.isEmpty() && password.isEmpty()) {
            // Runs the same membership check and Facebook login as a tap on the button.
            btSUFb.callOnClick();
        }
    }

    private void fbLogin(String code) {
        accessToken = AccessToken.getCurrentAccessToken();
        // A valid token skips the dialog. Otherwise the click starts Facebook login, and its
        // result returns through onActivityResult to the success callback.
        if (accessToken != null && !accessToken.isExpired()) {
            getProfile(accessToken, code);
        } else {
            loginButton.performClick();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("CODE", codeFB);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void getProfile(AccessToken accessToken, String code) {
        LoginFbWS loginFbWS = new LoginFbWS(app, context, accessToken.getToken(), code);
        loginFbWS.setOnLoginListener(new LoginFbWS.LoginListener() {
            @Override
            public void onLogin(LoginBO loginBo, int statusCode) {
                // Dismissed first for every status, including 403, which then does nothing more.
                progressView.dismiss();
                switch (statusCode) {
                    case 200:
                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        // This marker username with an empty password is what onCreate tests to
                        // start Facebook login automatically next time.
                        editor.putString("Username", "@@Facebook@@-Account");
                        editor.putString("Password", "");
                        editor.apply();
                        Intent intent = new Intent();
                        intent.putExtra("LoginBO", loginBo);
                        setResult(app.LoginReqCode, intent);
                        finish();
                        break;
                    case 403:
                        break;
                    default:
                        ConnectionErrorGoOffline(statusCode);
                }
            }
        });
        progressView = ProgressDialog.show(this, "Loading...", "");
        loginFbWS.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results from the register and login form screens that carry data are passed up with
        // LoginReqCodeFinished. The Facebook callback manager still receives every result
        // afterwards.
        if (requestCode == app.LoginReqCode && intent != null) {
            setResult(app.LoginReqCodeFinished, intent);
            finish();
        }
        callbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any return to this screen switches offline mode off, undoing the flag set by the offline
        // button.
        app.offline = false;
    }
}
