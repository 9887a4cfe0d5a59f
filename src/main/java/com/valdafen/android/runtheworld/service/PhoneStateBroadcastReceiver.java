package com.valdafen.android.runtheworld.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valdafen.android.runtheworld.ApplicationRTW;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver
{
    private PhoneStateListener phoneStateListener;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The context is cast to Activity, so this works only for a receiver registered from an
        // Activity.
        Activity activity = (Activity) context;
        ApplicationRTW app = (ApplicationRTW) activity.getApplication();

        // Create the phone listener.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The first broadcast registers the one listener, which then reports every later change.
        if (phoneStateListener == null) {
            phoneStateListener = new CustomPhoneStateListener(app, context);
            // Register the listener with the telephony manager.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
