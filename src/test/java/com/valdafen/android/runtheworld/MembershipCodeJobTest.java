/*
 * Walks the membership popups of LoginActivity's e-mail sign-up, using SignUpJobTest's popup to
 * find each dialog and send to fill and submit the code field. A valid code is stored in
 * preferences and passed to RegisterActivity. Two unknown codes lead to a notice and then the code
 * request popup, with nothing stored. A refused join request reopens its popup, and an accepted
 * one leads to the sharing popup.
 */
package com.valdafen.android.runtheworld;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import static com.valdafen.android.runtheworld.SignUpJobTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The membership popups of LoginActivity's e-mail sign-up (CheckMembership, DialogUtils). */
@RunWith(RobolectricTestRunner.class)
public class MembershipCodeJobTest extends TestSupport {

    /**
     * A field initializer, so each test's new instance starts from a freshly built screen.
     */
    private final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

    /** Types the text into the popup's field and presses its check/send button. */
    static void send(Dialog popup, String text) {
        ((TextView) popup.findViewById(R.id.et_code)).setText(text);
        // LoginJobTest also uses this to submit the social sign-up's code popup.
        popup.findViewById(R.id.btn_2).performClick();
    }

    private Dialog askCode() {
        login.findViewById(R.id.btSUMail).performClick();
        // btn_1 on the first popup leads to the code entry popup that askCode returns.
        popup(R.string.pop_code_available_text).findViewById(R.id.btn_1).performClick();
        return popup(R.string.pop_code_text);
    }

    @Test
    public void aValidCodeIsCheckedStoredAndOpensSignUp() {
        send(askCode(), "JOIN-BBBB");
        popup(R.string.pop_complete_form_text).findViewById(R.id.btn_1).performClick();
        assertEquals("JOIN-BBBB", PreferenceManager.getDefaultSharedPreferences(login).getString("code", null));
        // RegisterActivity is started for a result, so it is read from the for-result queue rather
        // than the plain one.
        Intent next = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("JOIN-BBBB", next.getStringExtra("CODE"));
    }

    @Test
    public void unknownCodesLeadToAnotherCodeThenToTheCodeRequest() {
        send(askCode(), "JOIN-ZZZZ");
        send(popup(R.string.pop_code_another_text), "JOIN-USED");
        // This notice is looked up by its OK button id, and its message sits in its title view.
        Dialog notify = popup(R.id.btn_ok);
        assertEquals("Code not available", ((TextView) notify.findViewById(R.id.title)).getText().toString());
        notify.findViewById(R.id.btn_ok).performClick();
        popup(R.string.pop_code_request_text);
        // When no code is accepted, nothing is stored and no screen starts.
        assertNull(PreferenceManager.getDefaultSharedPreferences(login).getString("code", null));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aJoinRequestIsSentAndTheSharingPopupFollows() {
        login.findViewById(R.id.btSUMail).performClick();
        // btn_2 leads to the join request popup instead of the code entry.
        popup(R.string.pop_code_available_text).findViewById(R.id.btn_2).performClick();
        send(popup(R.string.pop_code_request_text), "not-an-address");
        // The server refuses it: its message shows and the request popup opens again.
        Dialog again = popup(R.string.pop_code_request_text);
        assertTrue(ShadowToast.showedToast("E-mail not valid"));
        send(again, "friend@example.com");
        Dialog sharing = popup(R.string.pop_sharing_text);
        sharing.findViewById(R.id.btn_1).performClick();
        assertFalse(sharing.isShowing());
    }
}
