package com.valdafen.android.runtheworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;


import static com.valdafen.android.runtheworld.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone call pauses the run's audio and the end of the call resumes it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallJobTest extends TestSupport {

    /**
     * Downloads path 1 for app.loginBO as the app does and opens its run screen, which plays the path's intro
     * (ten minutes long here).
     */
    static RunActivity startRun(ApplicationRTW app) throws Exception {
        downloadPath(app, "1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Intent intent = new Intent(app, RunActivity.class).putExtra("pathId", "1");
        RunActivity run = Robolectric.buildActivity(RunActivity.class, intent).setup().get();
        waitFor(() -> run.findViewById(R.id.txtSkip).getVisibility() == View.VISIBLE);
        idleFor(3);
        return run;
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Sets the call state and broadcasts its change to the receivers registered for it. Android hands a
     * receiver the Activity that registered it; Robolectric hands it a ContextImpl, so the test delivers it.
     */
    private void callState(RunActivity run, int state) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(state);
        Intent changed = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(changed)) {
            receiver.onReceive(run, changed);
        }
        idleFor(6);
    }

    @Test
    public void aRingingCallPausesTheIntroAndIdleResumesIt() throws Exception {
        app.loginBO = WebServiceTest.login(app, "runner@example.com", "run12345", new ArrayList<>());
        RunActivity run = startRun(app);
        assertTrue(ApplicationRTW.mPlayerU.isPlaying());

        callState(run, TelephonyManager.CALL_STATE_RINGING);
        assertEquals("Phone state Ringing", ShadowToast.getTextOfLatestToast());
        assertFalse(ApplicationRTW.mPlayerU.isPlaying());

        callState(run, TelephonyManager.CALL_STATE_IDLE);
        assertTrue(ApplicationRTW.mPlayerU.isPlaying());
    }

    @Test
    public void eachCallStateChangeIsReportedOnce() throws Exception {
        app.loginBO = WebServiceTest.login(app, "runner@example.com", "run12345", new ArrayList<>());
        RunActivity run = startRun(app);
        callState(run, TelephonyManager.CALL_STATE_RINGING);
        int shown = ShadowToast.shownToastCount();
        callState(run, TelephonyManager.CALL_STATE_IDLE);
        callState(run, TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(shown + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void aLostAudioFocusStopsTheIntroAndThePhoneCheckLeavesItStopped() throws Exception {
        app.loginBO = WebServiceTest.login(app, "runner@example.com", "run12345", new ArrayList<>());
        startRun(app);
        Field player = ApplicationRTW.mPlayerU.getClass().getDeclaredField("mPlayer");
        player.setAccessible(true);
        ShadowMediaPlayer shadow = shadowOf((MediaPlayer) player.get(ApplicationRTW.mPlayerU));
        // as on a device, starting a stopped player is an error
        shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

        ApplicationRTW.mPlayerU.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idleFor(6);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadow.getState());
    }
}
