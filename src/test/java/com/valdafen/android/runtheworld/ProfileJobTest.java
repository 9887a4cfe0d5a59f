/*
 * Drives the profile screen against the stub server, with each test first logging in through
 * WebServiceTest.login so that app.loginBO holds the session the screens read. openProfile reaches
 * ProfileEditActivity the way a user would, from another screen's toolbar, and waits for the
 * loaded form. The first test saves a rejected e-mail and then valid changes, and checks the
 * session, the stored offline copy, a new run screen and a reopened profile. The second test
 * follows the tutorial icon and checks that closing the tutorial writes the TUTORIAL preference
 * and starts nothing new.
 */
package com.valdafen.android.runtheworld;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valdafen.android.runtheworld.utils.OfflineUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;


import static com.valdafen.android.runtheworld.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar's profile icon opens the profile, whose save becomes the session; its tutorial icon. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest extends TestSupport {


    /** Opens the profile from another screen's toolbar and waits until it has loaded. */
    private ProfileEditActivity openProfile() {
        // The WebViewActivity is only a host for the shared toolbar whose profile icon is clicked.
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", "about:blank")).setup().get();
        screen.actionProfile.performClick();
        // Robolectric records started intents instead of launching them, so the profile activity
        // is built here from the recorded intent.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), next.getComponent().getClassName());
        ProfileEditActivity profile = Robolectric.buildActivity(ProfileEditActivity.class, next).setup().get();
        // The test treats an enabled save button as the sign that the profile has loaded from the
        // server.
        waitFor(() -> profile.findViewById(R.id.btSave).isEnabled());
        return profile;
    }

    private static EditText field(ProfileEditActivity profile, int id) {
        return profile.findViewById(id);
    }

    @Test
    public void theProfileLoadsKeepsTheScreenOnAServerErrorAndSavesAsTheSession() throws Exception {
        app.loginBO = WebServiceTest.login(app, "runner@example.com", "run12345", new ArrayList<>());
        ProfileEditActivity profile = openProfile();
        // These values are the stub server's data for this login.
        assertEquals("Runner", field(profile, R.id.etNickname).getText().toString());
        assertEquals("runner@example.com", field(profile, R.id.etMail).getText().toString());
        assertEquals("M", field(profile, R.id.etGender).getText().toString());
        assertEquals("Torino", field(profile, R.id.etCity).getText().toString());
        assertEquals("km", field(profile, R.id.etUm).getText().toString());

        // A rejected save must show the error toast, keep the screen open and leave the session's
        // unit unchanged.
        field(profile, R.id.etMail).setText("not-an-email");
        profile.findViewById(R.id.btSave).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("E-mail not valid or already used", ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());
        assertEquals("km", app.loginBO.um);

        field(profile, R.id.etMail).setText("runner@example.com");
        field(profile, R.id.etNickname).setText("Miler");
        // The unit is saved as "MI", while the run screen later shows it as "Mi".
        field(profile, R.id.etUm).setText("MI");
        profile.findViewById(R.id.btSave).performClick();
        waitFor(profile::isFinishing);
        assertEquals("MI", app.loginBO.um);
        // OfflineUtils.getLoginBo reads the stored session, so the save is checked as persisted
        // and not only held in memory.
        assertEquals("Miler", OfflineUtils.getLoginBo(app).nickName);
        assertEquals("Mi", ((TextView) PhoneCallJobTest.startRun(app).findViewById(R.id.txtUM)).getText().toString());
        // Reopening the profile checks that a fresh load shows the saved nickname.
        assertEquals("Miler", field(openProfile(), R.id.etNickname).getText().toString());
    }

    @Test
    public void theTutorialIconShowsTheTutorialWhoseCloseSavesTheChoiceAndReturns() {
        app.loginBO = WebServiceTest.login(app, "runner@example.com", "run12345", new ArrayList<>());
        ProfileEditActivity profile = openProfile();
        profile.action_tutorial.performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        // The tutorial is told it was opened from the profile.
        assertTrue(next.getBooleanExtra("isFromProfile", false));
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        ((ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(7);
        ((CheckBox) tutorial.findViewById(R.id.chkMostrare)).setChecked(true);
        // Before the close, the pager is moved and the checkbox ticked.
        tutorial.findViewById(R.id.btClose).performClick();
        assertTrue(tutorial.isFinishing());
        // When opened from the profile, closing only finishes the tutorial and starts no other
        // screen.
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        // TUTORIAL is read with a default of true, so false shows that the close wrote it.
        assertFalse(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("TUTORIAL", true));
    }
}
