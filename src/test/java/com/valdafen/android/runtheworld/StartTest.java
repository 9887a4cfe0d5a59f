/*
 * Drives the app's launch path under Robolectric. The launcher activity is started from the
 * package's real launch intent; it must hand off to TutorialActivity and finish, and the tutorial
 * in turn hands off to MainActivity. The second test stores the TUTORIAL flag as false first, so
 * the tutorial forwards at once instead of showing its slides.
 */
package com.valdafen.android.runtheworld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens the tutorial, and closing the tutorial opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheEightSlidesAndClosingOpensMain() throws Exception {
        // The launcher is resolved from the package manager, so the test follows whatever activity
        // the manifest marks as launcher rather than a fixed class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.valdafen.android.runtheworld");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start and resume, so a redirect made in any of those steps is
        // already recorded when getNextStartedActivity reads it.
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(8, pager.getAdapter().getCount());
        View close = tutorial.findViewById(R.id.btClose);
        assertEquals(View.INVISIBLE, close.getVisibility());
        // Index 7 is the last of the eight pages; the close button is checked as invisible before
        // this and visible after.
        pager.setCurrentItem(7);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheTutorialTurnedOffItOpensMainAndCloses() {
        // commit() writes synchronously, so the flag is stored before the activity below is
        // created and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("TUTORIAL", false).commit();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }
}
