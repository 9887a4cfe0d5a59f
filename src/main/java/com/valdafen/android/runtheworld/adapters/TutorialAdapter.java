/*
 * Each page is built on demand in instantiateItem. It is a new ImageView scaled to fit, showing
 * the drawable id at that position; the view is added to the pager's container and returned as the
 * page's key. destroyItem removes it again, so only the pages the pager keeps are in the
 * container.
 */
package com.valdafen.android.runtheworld.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Pager over the tutorial slides: one ImageView per drawable id.
 */
public class TutorialAdapter extends PagerAdapter {

    Context mContext;
    List<Integer> mImages;

    public TutorialAdapter(Context context, List<Integer> images) {
        mContext = context;
        mImages = images;
    }

    @Override
    public int getCount() {
        // The pager shows exactly one page per drawable id in the list.
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the view itself, so comparing identities is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(mImages.get(position));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
