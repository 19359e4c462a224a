/*
 * Serves a ViewPager with one PhotoView page per entry of an id-to-url map, with the page position
 * indexing the map's iteration order. Each page is inflated and its zoom set from the constructor
 * flag. Its image is requested through GlideApp with fit-center scaling and then through
 * ImageHelper at the chosen quality, and the page is added to the container. destroyItem removes
 * the same view, and no pager state is saved or restored.
 */
package com.rb.notifykeeper.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.rb.notifykeeper.App;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.libs.GlideApp;
import com.rb.notifykeeper.libs.ImageHelper;

import java.util.ArrayList;
import java.util.Map;

public class SlidingImageAdapter extends PagerAdapter {


    private Context context;
    private Map<Long, String> urlsById;
    private LayoutInflater inflater;
    /**
     * fullQuality goes to ImageHelper for each page; zoomable is applied to each page's PhotoView.
     */
    private boolean fullQuality, zoomable;

    public SlidingImageAdapter(Context context, Map<Long, String> urlsById, boolean fullQuality, boolean zoomable) {
        this.context = context;
        this.fullQuality = fullQuality;
        this.zoomable = zoomable;
        this.urlsById = urlsById;

        try {
            // A NullPointerException here is printed and leaves inflater null.
            this.inflater = LayoutInflater.from(this.context);
        }catch (NullPointerException e){
            e.printStackTrace();
        }

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }

    @Override
    public int getCount() {

        return urlsById.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View imageLayout = inflater.inflate(R.layout.slidingimages_layout, container, false);

        final PhotoView imageView = imageLayout.findViewById(R.id.slideimageview);
        imageView.setZoomable(zoomable);

        RequestOptions rOptions = new RequestOptions();
        rOptions = rOptions.fitCenter();

        // The key at this position is mapped back to its value, which is the same url the next
        // line reads from the value list.
        GlideApp.with(App.getContext()).load(urlsById.get(new ArrayList<>(urlsById.keySet()).get(position))).apply(rOptions).dontTransform().encodeQuality(100).into(imageView);

        String url = new ArrayList<>(urlsById.values()).get(position);

        ImageHelper.loadImageAsync(context, url, imageView, fullQuality);

        // Index 0 inserts the page first among the container's children; isViewFromObject matches
        // it because the same view is returned as the page object.
        container.addView(imageLayout, 0);

        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Returning null means the pager keeps no adapter state when it is recreated.
     */
    @Override
    public Parcelable saveState() {

        return null;
    }

}
