/*
 * Drives RegisterActivity against the stub server. form opens the screen with a CODE extra, fills
 * the fields and presses sign up. The first test checks that each bad field keeps the form open
 * and toasts its message. The second test shows that registering fails until the code is stored in
 * the default preferences. It then answers the three question dialogs and checks the welcome
 * dialog and the result code 501, with a LoginBO extra valid for 365 days. popup is static so
 * other tests can wait for dialogs with it.
 */
package com.valdafen.android.runtheworld;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.valdafen.android.runtheworld.bo.LoginBO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;


import static com.valdafen.android.runtheworld.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RegisterActivity checks the form, registers with the stored code, logs in and asks the profile questions. */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest extends TestSupport {

    /** Waits until the latest dialog is on screen and holds the view id or shows the string resource res. */
    static Dialog popup(int res) {
        // Resources come from RuntimeEnvironment because this static method has no test instance
        // to use.
        Resources r = RuntimeEnvironment.getApplication().getResources();
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing())
                return false;
            // The resource type picks the check. A view id must be found in the dialog, while any
            // other resource is read as a string and searched in the dialog's text.
            if (r.getResourceTypeName(res).equals("id"))
                return d.findViewById(res) != null;
            ArrayList<View> found = new ArrayList<>();
            d.getWindow().getDecorView().findViewsWithText(found, r.getString(res), View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        // This is the latest dialog, the one the wait just checked.
        return ShadowDialog.getLatestDialog();
    }

    private static RegisterActivity form(String nickname, String email, String password, String retype, boolean conditions) {
        // The intent's CODE extra is JOIN-AAAA, the same value the second test later stores in the
        // preferences.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("CODE", "JOIN-AAAA")).setup().get();
        ((EditText) register.findViewById(R.id.etNickname)).setText(nickname);
        ((EditText) register.findViewById(R.id.etMail)).setText(email);
        ((EditText) register.findViewById(R.id.etPassword)).setText(password);
        ((EditText) register.findViewById(R.id.etPasswordRetype)).setText(retype);
        ((CheckBox) register.findViewById(R.id.cbConditions)).setChecked(conditions);
        register.findViewById(R.id.btSU).performClick();
        return register;
    }

    private static void select(Dialog d, int spinner, int position) {
        ((Spinner) d.findViewById(spinner)).setSelection(position);
        // Idling lets the spinner's selection callback run, which can change the next button's
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachFieldCheckKeepsTheFormWithItsMessage() {
        // Each row holds an e-mail, a password, a retyped password, whether the conditions are
        // accepted, and the message the form must show.
        Object[][] forms = {
                {"a@b", "secret1", "secret1", true, R.string.email_lenght_check_error},
                {"new@example.com", "abc", "abc", true, R.string.password_lenght_check_error},
                {"new@example.com", "secret1", "secret2", true, R.string.password_match_check_error},
                {"new@example.com", "secret1", "secret1", false, R.string.conditions_check_error}};
        for (Object[] f : forms) {
            RegisterActivity register = form("New", (String) f[0], (String) f[1], (String) f[2], (Boolean) f[3]);
            assertEquals(register.getString((Integer) f[4]), ShadowToast.getTextOfLatestToast());
            // After each failed check the sign-up button is enabled and the form stays open.
            assertTrue(register.findViewById(R.id.btSU).isEnabled());
            assertFalse(register.isFinishing());
        }
    }

    @Test
    public void aGoodFormRegistersLogsInAsksTheQuestionsAndAnswers501() {
        // The code sent is the one CheckMembership stored, not the intent's: without it the server refuses.
        RegisterActivity register = form("Newbie", "newbie@example.com", "secret1", "secret1", true);
        View signUp = register.findViewById(R.id.btSU);
        // The button is enabled again once the refused registration has come back from the server.
        waitFor(signUp::isEnabled);
        assertEquals(register.getString(R.string.register_error), ShadowToast.getTextOfLatestToast());

        // commit writes synchronously, so the code is stored before the next click reads it.
        PreferenceManager.getDefaultSharedPreferences(register).edit().putString("code", "JOIN-AAAA").commit();
        signUp.performClick();

        Dialog first = popup(R.id.spnOftenTravel);
        select(first, R.id.spnOftenTravel, 2);
        // With only the first of its two spinners set, the first dialog's next button stays
        // disabled.
        assertFalse(first.findViewById(R.id.btn_next).isEnabled());
        select(first, R.id.spnMostlyTravelFor, 1);
        first.findViewById(R.id.btn_next).performClick();

        Dialog second = popup(R.id.et_city);
        ((EditText) second.findViewById(R.id.et_city)).setText("Torino");
        select(second, R.id.spnMostlyTravelTo, 3);
        second.findViewById(R.id.btn_next).performClick();

        Dialog third = popup(R.id.spnMaleFemale);
        select(third, R.id.spnMaleFemale, 2);
        select(third, R.id.spnYears, 13);
        // The third dialog needs all three spinners before next is enabled.
        assertFalse(third.findViewById(R.id.btn_next).isEnabled());
        select(third, R.id.spnAverageTime, 1);
        third.findViewById(R.id.btn_next).performClick();

        Dialog welcome = popup(R.string.pop_welcome_text);
        // No progress dialog may still be showing once the welcome dialog is up.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse("a loading dialog stays open", d instanceof ProgressDialog && d.isShowing());
        welcome.findViewById(R.id.btn_1).performClick();
        assertTrue(register.isFinishing());
        // The result code 501 carries the logged-in user.
        assertEquals(501, shadowOf(register).getResultCode());
        LoginBO user = shadowOf(register).getResultIntent().getParcelableExtra("LoginBO");
        assertEquals("3", user.userId);
        assertEquals("Newbie", user.nickName);
        assertEquals("newbie@example.com", user.email);
        // dateTo is 365 days after today, in dd/MM/yyyy form.
        assertEquals(LocalDate.now().plusDays(365).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), user.dateTo);
    }
}
