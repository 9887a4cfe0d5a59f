/*
 * Hosts a VideoFragment and a ScreenSlidePageFragment together in a plain AppCompatActivity and
 * checks both views. The video list gets one row per entry of the uriList argument, the first
 * row's VideoView holds the first URI and has been started, and the page fragment's view is shown.
 */
package com.valdafen.android.runtheworld;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.VideoView;

import com.valdafen.android.runtheworld.fragments.ScreenSlidePageFragment;
import com.valdafen.android.runtheworld.fragments.VideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video fragment plays the videos of its "uriList" argument; the slide page fragment shows its page. */
@RunWith(RobolectricTestRunner.class)
public class FragmentsJobTest {

    @Test
    public void bothFragmentsShowInAnActivity() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideoFragment videos = new VideoFragment();
        Bundle args = new Bundle();
        // Two URIs are given, so the recycler is expected to hold two child rows.
        args.putStringArray("uriList", new String[]{"file:///intro.mp4", "file:///poi.mp4"});
        videos.setArguments(args);
        ScreenSlidePageFragment page = new ScreenSlidePageFragment();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, videos).add(android.R.id.content, page).commitNow();
        // Idling lets the RecyclerView lay out its rows, so getChildCount counts them.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = videos.getView().findViewById(R.id.my_recycler_video_view);
        assertEquals(2, list.getChildCount());
        VideoView first = list.getChildAt(0).findViewById(R.id.video_adapter);
        assertEquals("file:///intro.mp4", shadowOf(first).getVideoURIString());
        // The shadow records the last playback call, and START means playback was requested on
        // this view.
        assertEquals(ShadowVideoView.START, shadowOf(first).getCurrentVideoState());
        assertTrue(page.getView().isShown());
    }
}
