/*
 * Shows a list of images in a RecyclerView, taking each row's URL from the "url" variable of a
 * DataObject. Images load through the shared Universal Image Loader with a gray placeholder,
 * memory and disk caching, and RGB_565 bitmaps. Position 0 uses a header layout and every other
 * position uses the regular cell. Bound ImageViews are remembered so that clearImageMemory can
 * detach their drawables' callbacks, and row clicks reach the listener with the position stored in
 * the row's tag.
 */
package com.ralnodor.twsgi.menu.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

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

public class NewsImagesAdapter extends RecyclerView.Adapter <NewsImagesAdapter.ViewHolder> implements View.OnClickListener{

    /**
     * Shared by every row; its static URI list makes each image fade in only the first time it is
     * shown.
     */
    private ImageLoadingListener animateFirstListener = new NewsImagesAdapter.AnimateFirstDisplayListener();
    private List<ImageView>                   imgCollection_recycel                  = new ArrayList<ImageView>();
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    private DisplayImageOptions options;
    private ImageLoader  imageLoader;
    public List<DataObject> mData = null;
    private Activity act = null;

    /**
     * Configures the process-wide ImageLoader singleton with these options as its defaults each
     * time an adapter is constructed.
     */
    public NewsImagesAdapter(Activity activity, List<DataObject> news_data) {
        mData = news_data;
        act = activity;

        this.options = new DisplayImageOptions.Builder()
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


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 绑定布局
        View view;
        // Type 1 comes only from position 0 in getItemViewType; both layouts must contain
        // R.id.img_news, which ViewHolder looks up.
        if(viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_newsimage_header, parent, false);
        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_newsimage, parent, false);
        }
        ViewHolder holder = new ViewHolder(view);
        // The adapter itself is the click listener of every row; onClick recovers the row from the
        // tag set in onBindViewHolder.
        view.setOnClickListener(this);
        return holder ;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Every item needs a non-null "url"; calling toString on a missing value would throw.
        String imgUrl        = mData.get(position).getVariable("url").toString();

        imageLoader.displayImage(imgUrl, holder.img_news, options, animateFirstListener);
        // Each view is kept once, however often it is bound, until recycleAllMemory removes it.
        if (!imgCollection_recycel.contains(holder.img_news)) imgCollection_recycel.add(holder.img_news);

        // The tag is updated on each bind, so a recycled row reports its current position when
        // clicked.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView img_news = null;
        public ViewHolder(View view) {
            super(view);
            img_news = view.findViewById(R.id.img_news);
        }

    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            //注意这里使用getTag方法获取数据
            mOnItemClickListener.onItemClick(v,(int)v.getTag());
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }
    public void clearImageMemory(){
        recycleAllMemory();
    }


    /**
     * Walks the list backwards so that remove(i) never shifts an entry not yet visited. A view
     * with a drawable is removed in the first branch and im is set to null, so the background
     * branch cannot remove index i a second time. Views with neither a drawable nor a background,
     * and null entries, stay in the list.
     */
    public void recycleAllMemory(){

        for (int i = imgCollection_recycel.size() - 1; i >= 0; i--){
            ImageView im = imgCollection_recycel.get(i);
            if (im != null){
                if (im.getDrawable()!=null){
                    im.getDrawable().setCallback(null);
                    imgCollection_recycel.remove(i);
                    im = null;
                }
                if (im != null && im.getBackground()!=null){
                    im.getBackground().setCallback(null);
                    imgCollection_recycel.remove(i);
                }
            }

        }

    }

    private void recycleMemory(){
        for (int i = 0; i < imgCollection_recycel.size()-10; i++){
            ImageView im =  imgCollection_recycel.get(i);

            if (im.getBackground()!=null){
                im.getBackground().setCallback(null);
                im.getBackground().setCallback(null);
            }
            if (im.getDrawable()!=null){
                im.getDrawable().setCallback(null);
            }
            imgCollection_recycel.remove(i);
        }
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the record of shown URIs is shared by all adapters for the life of the
         * process.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Fades in over 500 ms, and the URI is recorded afterwards so later displays
                    // of the same image appear without animation.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0?1:2;
    }
}
