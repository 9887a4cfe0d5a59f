/*
 * Turns telephony call states into one in-call flag for the app. onCallStateChanged shows a toast
 * for the state, then phoneStateChange writes the flag to app.pauseAudio. After that it calls each
 * listener added through setonPhoneStateListener, in the order they were registered.
 */
package com.valdafen.android.runtheworld.service;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.valdafen.android.runtheworld.ApplicationRTW;

import java.util.ArrayList;

/**
 * Turns telephony call states into a single in-call flag, held in app.pauseAudio and given to every
 * registered listener.
 */
public class CustomPhoneStateListener extends android.telephony.PhoneStateListener {

    Context context;
    private ApplicationRTW app;

    /**
     * app must be non-null, because every state change writes pauseAudio through it.
     */
    public CustomPhoneStateListener(ApplicationRTW app, Context context){
        this.context = context;
        this.app = app;

    }

    /**
     * Listeners are never removed, and adding the same one twice makes it receive each change
     * twice.
     */
    private ArrayList<PhoneStateListener> listeners = new ArrayList<>();

    public interface PhoneStateListener {
        void onPhoneState(Boolean inPhone);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        // Ringing and off-hook both count as being in a call, while idle and any unrecognized
        // state clear the flag.
        switch(state){
            case TelephonyManager.CALL_STATE_IDLE:
                Toast.makeText(context, "Phone state Idle", Toast.LENGTH_LONG).show();
                phoneStateChange(false);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Toast.makeText(context, "Phone state Off hook", Toast.LENGTH_LONG).show();
                phoneStateChange(true);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Toast.makeText(context, "Phone state Ringing", Toast.LENGTH_LONG).show();
                phoneStateChange(true);
                break;
            default:{
                phoneStateChange(false);
            }
        }


    }

    public void setonPhoneStateListener(PhoneStateListener onPhoneStateListener) {
        listeners.add(onPhoneStateListener);
    }

    private void phoneStateChange(Boolean mode){
        // The shared flag is set before any listener runs, so a listener that reads app.pauseAudio
        // already sees the new value.
        app.pauseAudio = mode;
        for (PhoneStateListener l :
                listeners) {
            l.onPhoneState(mode);
        }
    }
}
