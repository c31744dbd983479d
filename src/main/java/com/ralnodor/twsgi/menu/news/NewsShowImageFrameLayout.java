/*
 * Drives a full-screen image viewer overlay that already sits in the activity's layout. The
 * constructor binds its buttons, labels, panels and zoom view from the activity. setPagerDatas
 * must run before prev, next or a page tap, because those handlers use mPager and mData, which
 * only it sets. Each DataObject supplies a "url" for its pager page and for the zoom view, and an
 * "img_description" shown with the pager. A page tap swaps the pager panel for the zoomable copy
 * and a tap on the zoom view swaps back. Close detaches the drawable callbacks of the queued zoom
 * views and hides the overlay.
 */
package com.ralnodor.twsgi.menu.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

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

import library.com.fommii.touchimageview.TouchImageView;

public class NewsShowImageFrameLayout {

	private Activity cxt = null;
	private View view = null;
	/**
	 * Image views handed to the loader are queued here so recycleAllMemory can detach their
	 * drawable callbacks; the same t_image is appended once per page tap, so entries repeat.
	 */
	private List<ImageView> imgCollection_recycel = new ArrayList<ImageView>();
	
	// set ImageLoader
	private DisplayImageOptions options;
	/**
	 * Process-wide Universal Image Loader singleton, shared with other classes such as
	 * IntroContentAdapter that also call init on it.
	 */
	private ImageLoader imageLoader;
	/**
	 * Shared listener that fades an image in the first time its URL finishes loading.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	// element variable
	private Button btn_close = null;
	private Button btn_prev = null;
	private Button btn_next = null;
	private TextView txt_desc = null;
	private TextView txt_pages = null;
	/**
	 * Pager panel and zoom panel; the click handlers keep exactly one of the two visible.
	 */
	private FrameLayout linear_show_image = null;
	private FrameLayout linear_scale = null;
	
	// image pager
	private NewsPagerAdapter mAdapter = null;
	private ViewPager mPager = null;
	private TouchImageView t_image = null;
	private List<DataObject> mData = null;
	
	public View getView() {
		return view;
	}
	
	/**
	 * Views are looked up through the activity, so its content must already include the overlay
	 * layout when this is constructed.
	 */
	public NewsShowImageFrameLayout(Activity cxt) {
		this.cxt = cxt;
		init();
	}
	
	/**
	 * Shows the gray drawable while loading, for an empty URL and on failure, caches in memory and
	 * on disk, and decodes as RGB_565 (2 bytes per pixel instead of 4).
	 */
	private void init() {
		
		// set UnversalImageLoader
		this.options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.simple_gray)
		.showImageForEmptyUri(R.drawable.simple_gray)
        .showImageOnFail(R.drawable.simple_gray)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		this.imageLoader = ImageLoader.getInstance();
		
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this.cxt)
		.defaultDisplayImageOptions(this.options)
		.build();
		
		// The options are also passed explicitly to displayImage below, so the zoom view gets them
		// whatever configuration the singleton holds.
		this.imageLoader.init(configuration);
		
		this.btn_close = this.cxt.findViewById(R.id.btn_showImg_close);
		this.btn_prev = this.cxt.findViewById(R.id.btn_show_prev);
		this.btn_next = this.cxt.findViewById(R.id.btn_show_next);
		this.txt_desc = this.cxt.findViewById(R.id.txt_show_desc);
		this.txt_pages = this.cxt.findViewById(R.id.txt_show_pages);
		this.linear_show_image = this.cxt.findViewById(R.id.linear_big_img);
		this.linear_scale = this.cxt.findViewById(R.id.linear_img_scale);
		this.t_image = this.cxt.findViewById(R.id.zoom_image);
		
		this.t_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Scale is reset before hiding, so the next zoom starts unzoomed.
				NewsShowImageFrameLayout.this.t_image.resetImageScale();
				NewsShowImageFrameLayout.this.linear_scale.setVisibility(View.GONE);
				NewsShowImageFrameLayout.this.linear_show_image.setVisibility(View.VISIBLE);
			}
		});
		
		this.btn_close.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				
				// Hide Frame_show_image
				NewsShowImageFrameLayout.this.clearImageMemory();
				NewsShowImageFrameLayout.this.cxt.findViewById(R.id.frame_show_image).setVisibility(View.GONE);
			}
		});
		
		this.btn_prev.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ViewPager clamps setCurrentItem into range, so at page 0 this stays on page 0
				// and at the last page next stays there.
				int nextIndex = NewsShowImageFrameLayout.this.mPager.getCurrentItem() - 1;
				NewsShowImageFrameLayout.this.mPager.setCurrentItem(nextIndex);
			}
		});
		
		this.btn_next.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int nextIndex = NewsShowImageFrameLayout.this.mPager.getCurrentItem() + 1;
				NewsShowImageFrameLayout.this.mPager.setCurrentItem(nextIndex);
			}
		});
	}
	
	/**
	 * arr_image is kept by reference in mData, and later taps and scrolls index into it by pager
	 * position; index is the page shown first.
	 */
	public void setPagerDatas(final List<DataObject> arr_image, int index) {
		
		this.mData = arr_image;
		
		List<String> urls = new ArrayList<String>();
		
		for(DataObject object : this.mData) {
			
			// urls is built in mData order, so pager position i and mData.get(i) describe the same
			// image; an entry with a null "url" throws here.
			urls.add(object.getVariable("url").toString());
		}
		
		
		this.mAdapter = new NewsPagerAdapter(urls, this.cxt);
		this.mAdapter.setPagerCallback(new NewsPagerAdapter.PagerClickCallback() {
			
			@Override
			public void onClick() {
				NewsShowImageFrameLayout.this.linear_show_image.setVisibility(View.GONE);
				NewsShowImageFrameLayout.this.linear_scale.setVisibility(View.VISIBLE);
				
				// The URL is taken from the page currently shown, so the zoom view opens the image
				// that was tapped.
				String url = mData.get(NewsShowImageFrameLayout.this.mPager.getCurrentItem()).getVariable("url").toString();
				
				// Allows zooming up to four times the fitted size.
				NewsShowImageFrameLayout.this.t_image.setMaxZoom(4f);
				NewsShowImageFrameLayout.this.imageLoader.displayImage(url, NewsShowImageFrameLayout.this.t_image, NewsShowImageFrameLayout.this.options, NewsShowImageFrameLayout.this.animateFirstListener);
				NewsShowImageFrameLayout.this.imgCollection_recycel.add(NewsShowImageFrameLayout.this.t_image);
			}
		});
		
		this.mPager = this.cxt.findViewById(R.id.item_show_pager);
		this.mPager.setAdapter(this.mAdapter);
		this.mPager.setCurrentItem(index);
		// The pager is the same on every showing: the earlier showing's listener goes first.
		this.mPager.clearOnPageChangeListeners();
		this.mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			// position is the leftmost visible page. The prev button is hidden on the first page and
			// the next button on the last.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Both buttons are reset first and then one is hidden at an edge; with five pages,
				// position 4 hides next. With a single page, position 0 matches first, so next
				// stays visible.
				NewsShowImageFrameLayout.this.btn_prev.setVisibility(View.VISIBLE);
				NewsShowImageFrameLayout.this.btn_next.setVisibility(View.VISIBLE);
				
				if (position == 0) {
					NewsShowImageFrameLayout.this.btn_prev.setVisibility(View.GONE);
					NewsShowImageFrameLayout.this.btn_next.setVisibility(View.VISIBLE);
				}
				else if (position == (NewsShowImageFrameLayout.this.mAdapter.getCount() - 1)) {
					NewsShowImageFrameLayout.this.btn_prev.setVisibility(View.VISIBLE);
					NewsShowImageFrameLayout.this.btn_next.setVisibility(View.GONE);
				}
				
				// Counts from one; the third of five pages reads "3/5".
				NewsShowImageFrameLayout.this.txt_pages.setText(String.format("%d/%d", NewsShowImageFrameLayout.this.mPager.getCurrentItem() + 1, NewsShowImageFrameLayout.this.mAdapter.getCount()));
				
				// Every entry needs a non-null "img_description", or toString throws during
				// scrolling.
				String desc = mData.get(NewsShowImageFrameLayout.this.mPager.getCurrentItem()).getVariable("img_description").toString();
				
				NewsShowImageFrameLayout.this.txt_desc.setText(desc);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	
	/**
	 * 清空圖像佔用記憶體
	 */
	public void clearImageMemory() {
		NewsShowImageFrameLayout.this.recycleAllMemory();
	}
	
	/**
	 * 回收目前全部佔用記憶體
	 */
	public void recycleAllMemory() {
		// Walks backwards so remove(i) never shifts an index still to be visited. Setting img to
		// null makes an entry with a drawable skip the background branch, so each entry is removed
		// at most once. An entry with neither a drawable nor a background stays queued.
		for (int i = imgCollection_recycel.size() - 1 ; i >= 0 ; i--) {
			ImageView img = imgCollection_recycel.get(i);
			
			if (img != null) {
				if (img.getDrawable() != null) {
					img.getDrawable().setCallback(null);
					imgCollection_recycel.remove(i);
					img = null;
				}
				
				if (img != null && img.getBackground() != null) {
					img.getBackground().setCallback(null);
					imgCollection_recycel.remove(i);
				}
			}
		}
	}
	
	/**
	 * 回收部分記憶體
	 */
	@SuppressWarnings("unused")
	private void recycleMemory() {
		// Runs only while more than ten views are queued; the bound is recomputed on each pass as
		// removals shrink the list.
		for (int i = 0; i < imgCollection_recycel.size() - 10 ; i++) {
			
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
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		
		/**
		 * Static, so a URL fades in only on its first load in the process across all instances;
		 * nothing here clears the list.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap, as on a failed decode, leaves the view as displayed without
			// animation.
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
