package com.valdafen.android.runtheworld.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdafen.android.runtheworld.GlideApp;
import com.valdafen.android.runtheworld.R;

import java.util.List;

public class CustomPagerAdapter extends PagerAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;
    List<MediaImage> mResources;


    public CustomPagerAdapter(Context context, List<MediaImage> resources) {
        mContext = context;
        // The inflater is looked up once here and reused for every page.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = resources;
    }

    @Override
    public int getCount() {
        return mResources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root view as the key, so a view matches only when
        // it is that same object; the cast expects the row_image root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // attachToRoot is false because the view is added to the container explicitly below.
        View itemView = mLayoutInflater.inflate(R.layout.row_image, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.image_adapter);
        if (mResources.get(position).uri.toString().contains("http"))
        {
            GlideApp.with(mContext)
                   .load(mResources.get(position).uri)
                   .centerCrop()
                    .into(imageView);
        }
        else
        {
            imageView.setImageURI(mResources.get(position).uri);
        }
        // Set copyright
        TextView copyright = (TextView) itemView.findViewById(R.id.image_copyright);
        // The check is against the literal text "null", not a null reference. Both branches set
        // visibility, so a page never keeps a stale state from its layout.
        if (mResources.get(position).copyright.contentEquals("null"))
        {
            copyright.setVisibility(View.GONE);
        }
        else {
            copyright.setText(mResources.get(position).copyright);
            copyright.setVisibility(View.VISIBLE);
        }


        // The page must be in the container before it is returned, or the pager would track a view
        // that is never shown.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }


    /**
     * An inner, non-static class, so each instance needs an enclosing adapter; NewMediaImage
     * supplies one.
     */
    public class MediaImage {
        public Uri uri;
        public String copyright;

        public MediaImage(Uri uri, String copyright) {
            this.uri = uri;
            this.copyright = copyright;
        }
    }

    /**
     * Builds a MediaImage bound to this adapter instance, since the inner class cannot be created
     * without one.
     */
    public MediaImage NewMediaImage(Uri uri, String copyright) {
        return new MediaImage( uri,  copyright);
    }
}
