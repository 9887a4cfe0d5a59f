/*
 * Supplies one page of a slide screen: onCreateView inflates the fragment_screen_slide_page layout
 * using the container's layout parameters without attaching it, and leaves the attaching to the
 * fragment manager.
 */
package com.valdafen.android.runtheworld.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdafen.android.runtheworld.R;

public class ScreenSlidePageFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
        return rootView;
    }
}
