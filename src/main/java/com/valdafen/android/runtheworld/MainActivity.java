package com.valdafen.android.runtheworld;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.valdafen.android.runtheworld.bo.LoginBO;
import com.valdafen.android.runtheworld.utils.OfflineUtils;
import com.valdafen.android.runtheworld.ws.LoginFastWS;

/**
 * Opens the session: stores the last known position, logs in with the saved credentials or asks
 * LoginActivity for a login, then opens CategoryActivity with the resulting LoginBO.
 */
public class MainActivity extends RtwBaseActivity {

    private ProgressDialog progressView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLastKnownPosition();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String username = sharedPreferences.getString("Username", "");
        String password = sharedPreferences.getString("Password", "");

        // A Facebook login is stored with an empty password, so it goes through LoginActivity.
        if (!username.isEmpty() && !password.isEmpty()) {
            loginFast(username, password);
        } else {
            startLogin();
        }
    }

    /**
     * CityNearestWS and PathsWS read ApplicationRTW.position; it stays null when no fix is known or
     * the location permission is missing.
     */
    private void setLastKnownPosition() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                ApplicationRTW.position = new LatLng(location.getLatitude(), location.getLongitude());
            }
        } catch (SecurityException e) {
            // No location permission: the position stays as it is.
        }
    }

    private void loginFast(String username, String password) {
        LoginFastWS loginFastWS = new LoginFastWS(app, context, username, password);
        loginFastWS.setOnLoginListener(new LoginFastWS.LoginListener() {
            @Override
            public void onLogin(LoginBO loginBO, int statusCode) {
                progressView.dismiss();
                switch (statusCode) {
                    case 200:
                        openCategories(loginBO);
                        break;
                    // Expired membership (402) or refused credentials (403): log in again.
                    case 402:
                    case 403:
                        startLogin();
                        break;
                    default:
                        ConnectionErrorGoOffline(statusCode);
                }
            }
        });
        progressView = ProgressDialog.show(this, "Loading...", "");
        loginFastWS.execute();
    }

    private void startLogin() {
        Intent i = new Intent(context, LoginActivity.class);
        startActivityForResult(i, app.LoginReqCode);
    }

    private void openCategories(LoginBO loginBO) {
        app.loginBO = loginBO;
        OfflineUtils.saveLoginBo(loginBO, context);
        startActivity(new Intent(context, CategoryActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LoginActivity answers with LoginReqCode or LoginReqCodeFinished and RegisterActivity with
        // 501; all of them carry the "LoginBO" extra. No data means the user backed out.
        if (data != null && data.hasExtra("LoginBO")) {
            openCategories((LoginBO) data.getParcelableExtra("LoginBO"));
        } else {
            finish();
        }
    }
}
