/*
 * Binds search results, each a DataObject read by the keys title, category and cover, to list rows
 * that show two texts and a cover image loaded by the shared Universal Image Loader. The
 * constructor builds the display options and initialises the loader with them as defaults. getView
 * reuses rows through a view holder and records each bound image view. Once 30 image views are
 * recorded, the oldest are detached down to ten, and recycleAllMemory detaches them all; the
 * search fragment calls it when its view disappears. The list is held by reference, so its owner
 * changes it in place and calls notifyDataSetChanged.
 */
package com.ralnodor.twsgi.menu.search;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fommii.android.framework.dataobject.DataObject;
import com.fommii.android.framework.ui.FMImageView;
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

public class SearchAdapter extends BaseAdapter{

	/**
	 * Held by reference rather than copied, so the row count and the bound items follow whatever
	 * the caller puts into this list.
	 */
	private List<DataObject> arr_search = null;
	private Activity act = null;
	/**
	 * Holds the holder of the row being bound; it is read only within the same getView call.
	 */
	private SearchViewHolder holderSearch;
	private DisplayImageOptions options;
	private ImageLoader imageLoader ;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Image views in bind order. The same view appears again each time a recycled row is rebound.
	 * recycleMemory trims this list and recycleAllMemory empties it.
	 */
	private List<FMImageView> imgCollection= new ArrayList<FMImageView>();


	
	
	public SearchAdapter(Activity act, List<DataObject> result){
		
		this.arr_search = result;
		this.act = act;
		
		
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.mipmap.defaul_cover) //設定圖片下載期間的圖片
		.showImageForEmptyUri(R.mipmap.member_icon03) //設定圖片Uri為空或是錯誤的時候顯示的圖片
		.showImageOnFail(R.mipmap.defaul_cover) //設定圖片加載或解碼過程中發生錯誤顯示的圖片
		.cacheInMemory(true) //設置下載的圖片是否緩存在內存中
		.cacheOnDisk(true) //設置下載的圖片是否緩存在SD卡中
		.considerExifParams(true) //是否考慮JPEG圖像EXIF參數（旋轉，翻轉）
		.bitmapConfig(android.graphics.Bitmap.Config.RGB_565) //設置圖片的解碼類型
		.build();
		imageLoader = ImageLoader.getInstance();
		// init runs on the process-wide singleton, so every adapter instance shares the loader,
		// and the options built above become its defaults.
		imageLoader.init(new ImageLoaderConfiguration.Builder(act).defaultDisplayImageOptions(options).build());
	}
	
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener{
		
		/**
		 * Static, so it is shared by all adapters: a cover address fades in only the first time it
		 * finishes loading in the process.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		@Override
			public void onLoadingComplete(String imageUri,View view,Bitmap loadedImage){
			if(loadedImage!=null){
				ImageView imageView = (ImageView)view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if(firstDisplay){
					FadeInBitmapDisplayer.animate(imageView, 500); //設定圖片顯示時的動畫，此處為漸變
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
		//顯示30張圖後回收
		  private void recycleMemory(){
		    	// remove(i--) brings i back to 0 on each pass, so the loop keeps dropping the
		    	// oldest entry until ten remain; from 30 entries it removes 20.
		    	for(int i=0; i<(imgCollection.size()-10);i++){
		    		FMImageView img = imgCollection.get(i);

		    		if (img != null && img.getBackground() != null ) {
		    			// Detaching the callback stops the drawable from invalidating this view,
		    			// and the background is then replaced with transparent.
		    			img.getBackground().setCallback(null);
		    			img.setBackgroundColor(Color.TRANSPARENT);
		    		}
		    		if (img != null && img.getDrawable() != null ) {
		    			img.getDrawable().setCallback(null);
		    		}
		    		imgCollection.remove(i--);
		    	}
		    }
		  
		//RELEASE所有圖片
	    public void recycleAllMemory(){
	    	// Uses the same index step as recycleMemory but has no floor of ten, so the list ends
	    	// empty.
	    	for(int i=0; i<imgCollection.size();i++){
	    		FMImageView img = imgCollection.get(i);

	    		if (img != null && img.getBackground() != null ) {
	    			img.getBackground().setCallback(null);
	    			img.setBackgroundColor(Color.TRANSPARENT);
	    		}
	    		if (img != null && img.getDrawable() != null ) {
	    			img.getDrawable().setCallback(null);
	    		}
	    		imgCollection.remove(i--);
	    	}
	    }
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// Trimming happens before the add below, so the list never grows past 30 entries.
		if(imgCollection.size()>=30){
    		recycleMemory();
    	}

    	
		
		// A null v means there is no recycled row; a recycled row carries its holder as its tag.
		if(v==null){
			 LayoutInflater mInflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);  
		     v = mInflater.inflate(R.layout.cell_listmode_child,  null);
		     holderSearch = new SearchViewHolder();
		     holderSearch.txtTitle = v.findViewById(R.id.child_txt_des);
		     holderSearch.imgIcon = v.findViewById(R.id.child_img_icon);
		     holderSearch.txtCate = v.findViewById(R.id.child_txt_cate);
		     v.setTag(holderSearch);
		}else{
			holderSearch = (SearchViewHolder)v.getTag();
		}
		
		 DataObject obj = arr_search.get(position);
		
		 
		 
		 // The fragment stores null for absent fields: an absent text shows empty and an absent
		 // cover shows the loader's empty-address image.
		 holderSearch.txtTitle.setText((String) obj.getVariable("title"));
		 holderSearch.txtCate.setText((String) obj.getVariable("category"));
		 imageLoader.displayImage((String) obj.getVariable("cover"),holderSearch.imgIcon,options,animateFirstListener);
		 
		 // Recorded on every bind, so a recycled row's image view is appended again.
		 imgCollection.add(holderSearch.imgIcon);

		return v;
	}

	@Override
	public int getCount() {
		return arr_search.size();
	}

	@Override
	public Object getItem(int position) {
		return arr_search.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	static class SearchViewHolder{
		TextView txtTitle;
		FMImageView imgIcon;
		TextView txtCate;
	}
}
