/*
 * Unlike the Facebook SDK button, which opens the Facebook login flow and answers through the
 * CallbackManager, this click shows no login screen and ignores the manager and permissions.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in (stubs/) for the Facebook SDK's LoginButton: a layout button whose click reports, on the main thread,
 * the device's current unexpired AccessToken as a LoginResult to onSuccess, or onCancel when there is none.
 */
public class LoginButton extends Button {

    private List<String> readPermissions;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = Arrays.asList(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        final FacebookCallback<LoginResult> target = callback;
        if (target != null) {
            AccessToken current = AccessToken.getCurrentAccessToken();
            final AccessToken token = current != null && !current.isExpired() ? current : null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (token != null) {
                        target.onSuccess(new LoginResult(token));
                    } else {
                        target.onCancel();
                    }
                }
            });
        }
        return true;
    }
}
