/*
 * Pager adapter that builds one semi-transparent ImageView per URL in arr_image and loads it
 * through the shared ImageLoader singleton without caching. Each created view is stored under its
 * position string in imgCollection so destroyItem can find it, and is also queued in
 * imgCollection_recycel for the recycle methods. Callers may register a PagerClickCallback through
 * setPagerCallback.
 */
package com.ralnodor.twsgi.menu.read;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.fommii.android.framework.dataobject.DataObject;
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

public class IntroContentAdapter extends PagerAdapter{
	
	/**
	 * Held by reference; getCount reads its size on each call, so a caller who changes it must
	 * call notifyDataSetChanged as PagerAdapter requires.
	 */
	private List<String> arr_image = new ArrayList<String>();
	private Activity act = null;	
	/**
	 * Maps a decimal position string, such as "3", to the view last created for that page;
	 * creating the page again overwrites the entry.
	 */
	private DataObject imgCollection = new DataObject();
	private List<ImageView> imgCollection_recycel = new ArrayList<ImageView>();
	private MotionEvent lastEvent = null;
	
	private DisplayImageOptions options = null;
	private ImageLoader imageLoader = null;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	private PagerClickCallback callback = null;
	
	public interface PagerClickCallback {
		void onClick();
	}
	
	public void setPagerCallback(PagerClickCallback callback) {
		this.callback = callback;
	}

	public IntroContentAdapter(List<String> arr_image, Activity act) {
		this.arr_image = arr_image;
		this.act = act;
		
		// set UnversalImage
		this.options = new DisplayImageOptions.Builder()
		.cacheInMemory(false)
		.cacheOnDisk(false)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		this.imageLoader = ImageLoader.getInstance();
		
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this.act)
		.defaultDisplayImageOptions(options)
		.build();
		
		this.imageLoader.init(configuration);
	}
	
	@Override
	public int getCount() {
		return this.arr_image.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so identity comparison is
		// enough.
		return view == object;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final ImageView img = new ImageView(act);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// 0.85 alpha lets 15% of what lies behind show through.
		img.setAlpha(0.85f);
		
		container.addView(img);
		
		// The adapter's own options apply whichever configuration was installed first.
		imageLoader.displayImage(this.arr_image.get(position), img, this.options, this.animateFirstListener);
		
		this.imgCollection.setVariable(String.format("%d", position), img);
		// Appended on every instantiation, so the list grows as pages are created until
		// recycleAllMemory drains it.
		this.imgCollection_recycel.add(img);
		return img;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view is found by position rather than through object; both refer to the same view
		// unless that position was instantiated again in between.
		container.removeView((ImageView)this.imgCollection.getVariable(String.format("%d", position)));
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and separate from the news viewer's list, so a URL fades in once per process here
		 * even if it already faded in there.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			super.onLoadingStarted(imageUri, view);
		}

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
	
	
	
	/**
	 * 清空圖像佔用記憶體
	 */
	public void clearImageMemory() {
		IntroContentAdapter.this.recycleAllMemory();
	}
	
	/**
	 * 回收目前全部佔用記憶體
	 */
	public void recycleAllMemory() {
		// Iterates from the end so removals don't shift unvisited entries; an entry with a
		// drawable is removed once and skips the background branch.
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
		// Only runs while more than ten views are queued; the bound shrinks as entries are
		// removed.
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
}
