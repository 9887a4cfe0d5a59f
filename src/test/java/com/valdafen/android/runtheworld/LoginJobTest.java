/*
 * Drives login through MainActivity with Robolectric. Each screen's next intent is awaited and the
 * matching activity is built from it. Results of screens started for a result are handed back by
 * hand with answer. The tests cover the login form with a wrong and then a right password, stored
 * credentials against an unreachable and then a reachable service, and the social sign-in through
 * the membership popups, including a screen recreation mid-flow. Success means the categories
 * screen starts, MainActivity finishes, and the live session and its offline copy carry the same
 * user id.
 */
package com.valdafen.android.runtheworld;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.valdafen.android.runtheworld.utils.OfflineUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static android.os.Looper.getMainLooper;
import static com.valdafen.android.runtheworld.MembershipCodeJobTest.send;
import static com.valdafen.android.runtheworld.SignUpJobTest.popup;
import static com.valdafen.android.runtheworld.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity opens the session from stored credentials, the login form or the social login. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends TestSupport {

    /**
     * The default preferences where the app keeps the Username and Password it signs in with on a
     * later start.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void signOut() {
        // Clears any social login token, so a test signs in socially only when it sets a token
        // itself.
        AccessToken.setCurrentAccessToken(null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T build(Intent intent) throws Exception {
        // Builds the class named by the intent's component and passes the intent along, so its
        // extras reach the new screen.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Waits for the screen the activity starts next and returns its intent. */
    private static Intent started(Activity from) {
        // A one-element array lets the lambda keep the intent it polls. getNextStartedActivity
        // takes the intent off the queue, so it must be stored on the poll that finds it.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Hands the finished screen's result to the screen that started it for a result. */
    private static void answer(Activity caller, Intent request, Activity finished) {
        // A screen that has not finished has no result to return, so this stops the test early.
        assertTrue(finished.isFinishing());
        // The caller matches the result by the request intent it started with, so the same intent
        // is passed back.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private void assertCategoriesWithSession(Activity main, String userId) {
        // This consumes the next started intent, so it must follow the step that opens the
        // categories screen.
        assertEquals(CategoryActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(userId, app.loginBO.userId);
        // The session is also saved for offline use, so both copies must carry the user id.
        assertEquals(userId, OfflineUtils.getLoginBo(app).userId);
    }

    @Test
    public void launcherToLoginFormToCategoriesWithTheSessionSaved() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TutorialActivity tutorial = build(started(splash));
        ((ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(7);
        tutorial.findViewById(R.id.btClose).performClick();
        MainActivity main = build(started(tutorial));
        // MainActivity opens LoginActivity for a result, and LoginActivity opens the form the same
        // way. Each request intent is kept for answer.
        Intent toLogin = started(main);
        LoginActivity login = build(toLogin);
        login.findViewById(R.id.twLogin).performClick();
        Intent toForm = started(login);
        LoginFormActivity form = build(toForm);

        ((EditText) form.findViewById(R.id.etMail)).setText("runner@example.com");
        ((EditText) form.findViewById(R.id.etPassword)).setText("wrong");
        form.findViewById(R.id.btLogin).performClick();
        // A wrong password is refused with a toast, and the form stays open.
        waitFor(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.etPassword)).setText("run12345");
        form.findViewById(R.id.btLogin).performClick();
        waitFor(form::isFinishing);
        // The credentials are stored only after the successful login.
        assertEquals("runner@example.com", prefs.getString("Username", ""));
        assertEquals("run12345", prefs.getString("Password", ""));
        // Results go back innermost first: the form answers the login screen, then the login
        // screen answers MainActivity, which then starts the categories screen.
        answer(login, toForm, form);
        answer(main, toLogin, login);
        assertCategoriesWithSession(main, "1");
        assertEquals("tok-active-1", app.loginBO.token);
        // the language of the user's profile, which the ws calls send on
        assertEquals("it-IT", app.loginBO.language);
    }

    @Test
    public void storedCredentialsSkipTheLoginScreenUnlessTheMembershipExpired() {
        prefs.edit().putString("Username", "expired@example.com").putString("Password", "old12345").commit();
        String service = app.wsBaseUrl;
        // With the service unreachable, the stored-credentials login cannot connect, so
        // MainActivity asks about offline mode and starts no screen.
        app.wsBaseUrl = "http://127.0.0.1:1/apiBe/";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("There is no connection.\nDo you want to run offline?", question.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        // With the service restored, the stored account's expired membership sends the user to
        // LoginActivity and leaves no session.
        app.wsBaseUrl = service;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Your membership expired on 31/12/2019"));
        assertNull(app.loginBO);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.07);
        fix.setLongitude(7.68);
        // Sets a last known GPS fix, which the login copies into ApplicationRTW.position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The stored user name differs from the account only in letter case, and the login still
        // yields user id 1.
        prefs.edit().putString("Username", "RUNNER@example.com").putString("Password", "run12345").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertCategoriesWithSession(main, "1");
        assertEquals(45.07, ApplicationRTW.position.getLatitude(), 1e-9);
        assertEquals(7.68, ApplicationRTW.position.getLongitude(), 1e-9);
    }

    @Test
    public void socialLoginWithASignedInAccountReachesCategories() throws Exception {
        // A signed-in social account makes the social button lead straight into the membership
        // popups.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-active"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toLogin = started(main);
        LoginActivity login = build(toLogin);
        login.findViewById(R.id.btSUFB).performClick();
        // btn_1 of the code-available popup leads to the code entry, and btn_1 of the
        // complete-form popup goes on to sign-in.
        popup(R.string.pop_code_available_text).findViewById(R.id.btn_1).performClick();
        send(popup(R.string.pop_code_text), "JOIN-AAAA");
        popup(R.string.pop_complete_form_text).findViewById(R.id.btn_1).performClick();
        waitFor(login::isFinishing);
        answer(main, toLogin, login);
        assertCategoriesWithSession(main, "1");

        // The next start goes back to LoginActivity, which starts the social sign-in by itself.
        assertEquals("", prefs.getString("Password", null));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        build(started(main));
        // Finding the code-available popup is the check that the new LoginActivity began the
        // social sign-in by itself.
        popup(R.string.pop_code_available_text);
    }

    @Test
    public void theSocialSignUpStillSendsItsCodeAfterTheScreenIsRecreated() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.btSUFB).performClick();
        popup(R.string.pop_code_available_text).findViewById(R.id.btn_1).performClick();
        send(popup(R.string.pop_code_text), "JOIN-AAAA");
        popup(R.string.pop_complete_form_text).findViewById(R.id.btn_1).performClick();
        // no account signed in yet, so the sign-in waits; the screen turns, then a new account signs in
        login.recreate();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-new"));
        // On the recreated screen, pressing the login button with a new account resumes the
        // sign-up that began before recreation.
        login.get().findViewById(R.id.login_button).performClick();
        // Runs a single queued task, so the loading dialog is showing and can be captured before
        // the test waits for it to close.
        shadowOf(getMainLooper()).runOneTask();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        // This toast would mean the code entered before recreation was lost.
        assertFalse(ShadowToast.showedToast("A valid membership code is needed to sign up"));
    }
}
