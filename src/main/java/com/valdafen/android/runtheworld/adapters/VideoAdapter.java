/*
 * Shows a RecyclerView list of videos, one row_video row per string in the dataset, with each
 * string parsed as a URI. Binding a row sets its VideoView source, makes it visible and starts
 * playback at once, so every row that gets bound begins playing. The list is kept by reference and
 * its size is the item count.
 */
package com.valdafen.android.runtheworld.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.valdafen.android.runtheworld.R;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    private List<String> mDataset;

    /**
     * Caches the VideoView found once per inflated row, so rebinding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public VideoView mVideoView;
        public ViewHolder(View v) {
            super(v);
            mVideoView = (VideoView) v.findViewById(R.id.video_adapter);
        }
    }

    public VideoAdapter(List<String> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The string is parsed as given; a malformed one still yields a Uri, and any failure shows
        // up only when the VideoView tries to play it.
        holder.mVideoView.setVideoURI(Uri.parse(mDataset.get(position)));
        holder.mVideoView.setVisibility(View.VISIBLE);
        holder.mVideoView.start();

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
