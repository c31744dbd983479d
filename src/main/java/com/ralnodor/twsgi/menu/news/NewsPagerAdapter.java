/*
 * Backs a ViewPager whose pages are plain ImageViews built on demand, one per image URL, each
 * filled asynchronously by the shared ImageLoader. Each page is tracked twice: by its position
 * string, so destroyItem can find the view for a position, and in a list used only to release
 * drawable callbacks. A tap on any page goes to the single registered PagerClickCallback, which
 * receives no position, so the receiver reads the pager's current item itself.
 */
package com.ralnodor.twsgi.menu.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.fommii.android.framework.dataobject.DataObject;
import com.ralnodor.twsgi.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NewsPagerAdapter extends PagerAdapter {

    private List<String> arr_image = new ArrayList<String>();
    private Activity act = null;
    /**
     * Maps the decimal position string, such as "3", to the ImageView created for it; a re-created
     * page overwrites the entry for its position.
     */
    private DataObject imgCollection = new DataObject();

    /**
     * Holds every ImageView ever instantiated, in creation order, until recycleAllMemory drops it;
     * destroyItem does not remove entries.
     */
    private List<ImageView> imgCollection_recycel = new ArrayList<ImageView>();

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    /**
     * Optional; while it is null, page taps do nothing.
     */
    private PagerClickCallback callback = null;

    public NewsPagerAdapter(List<String> _data, Activity _act) {
        this.arr_image = _data;
        this.act = _act;

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.simple_gray)
                .showImageForEmptyUri(R.drawable.simple_gray)
                .showImageOnFail(R.drawable.simple_gray)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(new ImageLoaderConfiguration.Builder(act).defaultDisplayImageOptions(options).build());
    }

    public void setPagerCallback(PagerClickCallback callback){
        this.callback = callback;
    }


    @Override
    public int getCount() {
        return arr_image.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so an identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each instantiation builds a new view and pages are not reused, so a page scrolled away
        // and back gets a fresh view and a fresh load, which the memory or disk cache serves when
        // the image is present.
        ImageView imageView = new ImageView(act);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback!=null)
                    callback.onClick();
            }
        });
        container.addView(imageView);


        imageLoader.displayImage(arr_image.get(position), imageView, options, animateFirstListener);

        imgCollection.setVariable(String.format("%d", position), imageView);
        imgCollection_recycel.add(imageView);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem registered under this position's string.
        container.removeView((ImageView) imgCollection.getVariable(String.format("%d", position)));
    }

    public void clearImageMemory() {
        recycleAllMemory();
    }

    public void recycleAllMemory() {

        // The loop walks backwards so remove(i) only shifts entries that were already visited. The
        // background branch runs only when the view had no drawable, so each entry is removed at
        // most once, and an entry with neither a drawable nor a background stays in the list.
        for (int i = imgCollection_recycel.size() - 1; i >= 0; i--) {
            ImageView img = imgCollection_recycel.get(i);

            if (img != null) {
                if (img.getDrawable() != null) {
                    img.getDrawable().setCallback(null);
                    imgCollection_recycel.remove(i);
                    img = null;

                }

            }

            if (img != null) {
                if (img.getBackground() != null) {
                    img.getBackground().setCallback(null);
                    imgCollection_recycel.remove(i);

                }

            }
        }
    }

    private void recycleMemory() {

        for (int i = 0; i < imgCollection_recycel.size() - 10; i++) {

            ImageView img = imgCollection_recycel.get(i);

            if (img.getBackground() != null) {
                img.getBackground().setCallback(null);
                img.getBackground().setCallback(null);
            }

            if (img.getDrawable() != null) {
                img.getDrawable().setCallback(null);
            }

            imgCollection_recycel.remove(i);
        }
    }

    /**
     * The hosting fragment implements this to react to a tap on any page.
     */
    public interface PagerClickCallback{
        void onClick();
    }


    /**
     * This is the same first-load fade as in the list adapter, but this nested class has its own
     * static URI list, so fade history is not shared between the two.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
