/*
 * Displays a newspaper issue page by page in a ViewPager, keeping a seek bar, previous/next
 * buttons, a page counter and the issue date in step with the pager. The caller must call
 * setPagerData, setDataDate and setIdx before the view appears, because viewDidAppear reads
 * "paper_img", the date string and the 1-based start index from those fields. Tapping a page opens
 * the same image in a zoomable overlay, and tapping the overlay hides it again. A button switches
 * to the expandable list view of the issue. When the view disappears, drawable callbacks of the
 * views shown in the overlay are released.
 */
package com.ralnodor.twsgi.menu.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fommii.android.framework.dataobject.DataObject;
import com.ralnodor.twsgi.MyFragment;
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

import library.com.fommii.fmdatetimelib.FMDateTimeHandler;
import library.com.fommii.touchimageview.TouchImageView;

public class NewsPagerFragment extends MyFragment {

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Holds only the zoom overlay view, added once per tap, so it can contain that same view many
     * times; recycleAllMemory empties it.
     */
    private List<ImageView> imgCollection_recycel = new ArrayList<ImageView>();

    private Activity act = null;
    private NewsPagerAdapter mAdapter = null;
    private ViewPager mPager = null;
    private ProgressDialog dialog = null;

    private DataObject m_data = null;
    private String display_date = null;
    /**
     * Page number starting at 1: setIdx(3) opens pager index 2. The scroll and seek bar listeners
     * keep it as position + 1, while the prev/next buttons store the pager index taken before
     * moving.
     */
    private int currentIdx = 0;

    private Button btn_seekprev = null;
    private Button btn_seeknext = null;
    private Button btn_back = null;
    private SeekBar seekBar = null;
    private TextView txt_date = null;
    private TextView txt_progress = null;

    private TouchImageView t_image = null;

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    protected void viewDidAppear(ViewGroup rootView) {
        super.viewDidAppear(rootView);
        fragmentBar.setVisibility(View.GONE);
        act = getActivity();

        rootView.findViewById(R.id.btn_listmode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The list screen reads "list" from the same DataObject that supplies "paper_img"
               // here.
               NewsListModeFragment fragment =  (NewsListModeFragment) new NewsListModeFragment().setLayoutResourceId(R.layout.layout_listmode);
                fragment.setVariable("data", m_data);
                NewsPagerFragment.this.getFragmentActivity().pushFragment(fragment, false);
            }
        });

        // Gray placeholder for loading, empty and failed URLs; RGB_565 halves bitmap memory
        // compared with four-byte pixels.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.simple_gray)
                .showImageForEmptyUri(R.drawable.simple_gray)
                .showImageOnFail(R.drawable.simple_gray)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // This is the same singleton the adapters initialise; the options passed explicitly to
        // displayImage apply either way.
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(act).defaultDisplayImageOptions(options).build();
        imageLoader.init(config);

        // Must be a List of URL strings; the adapter holds it by reference, and the zoom callback
        // reads it again by index.
        List<String> arr_image = (List<String>) m_data.getVariable("paper_img");

        mAdapter = new NewsPagerAdapter(arr_image, act);

        mPager = rootView.findViewById(R.id.item_pager);
        mPager.setAdapter(mAdapter);
        // Converts the 1-based index to a pager index; ViewPager clamps out-of-range values, so
        // the default of 0 lands on the first page.
        mPager.setCurrentItem(currentIdx - 1);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs throughout a drag and also when the pager lays out, so the seek bar and
                // counter follow the page being scrolled, not just the settled one.
                currentIdx = position + 1;
                updateProgressData();
            }

            @Override
            public void onPageSelected(int position) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mAdapter.setPagerCallback(new NewsPagerAdapter.PagerClickCallback() {
            @Override
            public void onClick() {
                // The callback gets no position, so the URL comes from the pager's current item.
                // t_image is assigned later in this method, but the callback only runs on a tap,
                // after setup has finished.
                String url = ((List<String>) m_data.getVariable("paper_img")).get(mPager.getCurrentItem());
                t_image.setMaxZoom(4f);
                imageLoader.displayImage(url, t_image, options, animateFirstListener);
                imgCollection_recycel.add(t_image);
                t_image.setVisibility(View.VISIBLE);
            }
        });

        btn_seekprev = rootView.findViewById(R.id.btn_seekprev);
        btn_seeknext = rootView.findViewById(R.id.btn_seeknext);
        btn_back = rootView.findViewById(R.id.btn_back);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsPagerFragment.this.getFragmentActivity().popFragment();
            }
        });

        // setCurrentItem clamps to the valid range, so prev on the first page and next on the last
        // leave the pager where it is.
        btn_seekprev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentIdx = mPager.getCurrentItem();
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                updateProgressData();
            }
        });

        btn_seeknext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentIdx = mPager.getCurrentItem();
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                updateProgressData();
            }
        });

        txt_progress = rootView.findViewById(R.id.txt_progress);
        txt_progress.setText(String.format("%d / %d", mPager.getCurrentItem(), mAdapter.getCount()));

        txt_date = rootView.findViewById(R.id.txt_date);
        // The date string must match yyyy-MM-dd; it is converted to Unix time and then reformatted
        // with the display pattern.
        long unixTime = FMDateTimeHandler.convertFormatDateTime2UnixTime(display_date, "yyyy-MM-dd");
        String formattedDate = FMDateTimeHandler.convertUnixToDataFormat(unixTime, "yyyy年MM月dd日");
        txt_date.setText(formattedDate);


        seekBar = rootView.findViewById(R.id.seek_bar);
        // Progress runs from 0 to count - 1, one step per page, matching pager indices: 12 pages
        // give a max of 11.
        seekBar.setMax(mAdapter.getCount() - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and also for the setProgress call in updateProgressData. In
                // the second case progress already equals the current item, so setCurrentItem
                // targets the page already shown.
                currentIdx = progress + 1;
                mPager.setCurrentItem(progress);
                updateProgressData();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        t_image = rootView.findViewById(R.id.zoom_image);
        t_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the overlay and resets the zoom so the next image opens unscaled.
                t_image.setVisibility(View.GONE);
                t_image.resetImageScale();
            }
        });
    }

    private void updateProgressData() {
        // The seek bar and the counter both derive from the pager's current item, so they agree
        // whatever triggered the update: index 4 of 12 pages shows "5 / 12".
        seekBar.setProgress(mPager.getCurrentItem());
        txt_progress.setText(String.format("%d / %d", mPager.getCurrentItem() + 1, mAdapter.getCount()));
    }

    public void setPagerData(DataObject data) {
        this.m_data = data;
    }

    public void setDataDate(String date) {
        display_date = date;
    }

    public void setIdx(int idx) {
        currentIdx = idx;
    }


    @Override
    protected void viewDidDisappear(ViewGroup view) {
        super.viewDidDisappear(view);
        // Runs as this fragment's view goes away and only touches views collected by the zoom
        // callback; the adapter keeps its own list.
        clearImageMemory();
    }

    public void clearImageMemory() {
        recycleAllMemory();
    }

    public void recycleAllMemory() {
        // The loop walks backwards so remove(i) shifts only visited entries. An entry whose
        // drawable callback is cleared is removed and skips the background step.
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
     * This is a separate class from the adapter's, with its own static URI list, so an image that
     * already faded in within the pager still fades the first time it loads into the zoom overlay.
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
