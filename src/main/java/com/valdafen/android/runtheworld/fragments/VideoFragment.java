/*
 * Shows a horizontal, scrollable list of videos. onCreateView inflates the layout and reads the
 * string array stored under "uriList" in the fragment arguments. It then hands that array, as a
 * list, to a VideoAdapter bound to a horizontally laid out RecyclerView.
 */
package com.valdafen.android.runtheworld.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdafen.android.runtheworld.R;
import com.valdafen.android.runtheworld.adapters.VideoAdapter;

import java.util.Arrays;

public class VideoFragment extends Fragment
{
    private RecyclerView mRecyclerVideoView;
    private String [] uriList;

    public VideoFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_video, container, false);
        // The arguments must carry a "uriList" array before the view is created; with no arguments
        // set, getArguments() returns null and this line throws.
        uriList = this.getArguments().getStringArray("uriList");

        mRecyclerVideoView = (RecyclerView) rootView.findViewById(R.id.my_recycler_video_view);
        // Tells the RecyclerView that adapter content changes do not alter its own size, so it can
        // skip a full relayout on item changes.
        mRecyclerVideoView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerVideoView.setLayoutManager(layoutManager);

        // Arrays.asList wraps the array without copying, so the adapter sees a fixed-size list
        // backed by uriList.
        VideoAdapter videoAdapter = new VideoAdapter(Arrays.asList(uriList));
        mRecyclerVideoView.setAdapter(videoAdapter);

        return rootView;
    }
}
