/*
 * Reads the two fields and sends them with LoginWS, then acts on the status code the listener
 * receives; the progress dialog shown just before execute is dismissed first in that listener. On
 * 200 the typed account and password go into the default shared preferences and the activity
 * finishes with the LoginBO for its caller. On 402 and 403 nothing happens here. Any other code
 * goes to ConnectionErrorGoOffline.
 */
package com.valdafen.android.runtheworld;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valdafen.android.runtheworld.bo.LoginBO;
import com.valdafen.android.runtheworld.ws.LoginWS;

/**
 * E-mail and password login. A successful login stores the credentials for the next start and
 * returns the LoginBO to LoginActivity as the "LoginBO" extra.
 */
public class LoginFormActivity extends RtwBaseActivity {

    private EditText etEmail;
    private EditText etPassword;
    /**
     * Set in login before loginWS.execute, which is the only path to the listener that dismisses
     * it.
     */
    private ProgressDialog progressView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_form);

        actionProfile.setVisibility(View.GONE);

        etEmail = (EditText) findViewById(R.id.etMail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        Button btLogin = (Button) findViewById(R.id.btLogin);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The texts are passed as typed; empty fields are sent as empty strings.
                login(etEmail.getText().toString(), etPassword.getText().toString());
            }
        });
    }

    private void login(final String account, final String password) {
        LoginWS loginWS = new LoginWS(app, context, account, password);
        loginWS.setOnLoginListener(new LoginWS.LoginListener() {
            @Override
            public void onLogin(LoginBO loginBO, int statusCode) {
                progressView.dismiss();
                switch (statusCode) {
                    case 200:
                        // MainActivity reads these two keys at its next start and logs in with
                        // LoginFastWS only when both are non-empty.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
                        editor.putString("Username", account);
                        editor.putString("Password", password);
                        editor.apply();
                        Intent intent = new Intent();
                        intent.putExtra("LoginBO", loginBO);
                        // app.LoginReqCode is used as the result code; the LoginBO itself travels
                        // in the "LoginBO" extra.
                        setResult(app.LoginReqCode, intent);
                        finish();
                        break;
                    // Expired membership (402) or refused credentials (403): the form stays open and
                    // LoginWS has shown the server's message.
                    case 402:
                    case 403:
                        break;
                    default:
                        // Any other code, such as a failed connection, is handed on to
                        // ConnectionErrorGoOffline unchanged.
                        ConnectionErrorGoOffline(statusCode);
                }
            }
        });
        progressView = ProgressDialog.show(this, "Loading...", "");
        loginWS.execute();
    }
}
