/*
 * Feeds an ExpandableListView with newspaper editions as groups and their articles as children.
 * Each group is a DataObject whose "paper_news" variable holds the child DataObjects, so the group
 * and child methods all index into that nested list. Row views are reused through a holder stored
 * in each view's tag. Child cover images load asynchronously through the shared ImageLoader and
 * fade in only the first time a given URL finishes loading.
 */
package com.ralnodor.twsgi.menu.news;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NewsListModeAdapter extends BaseExpandableListAdapter {

    /**
     * The caller's list is held by reference, so edits made to it appear after
     * notifyDataSetChanged.
     */
    private List<DataObject> arr_data = null;
    /**
     * The get*View methods reassign these on every call, so they only hold the holder of the row
     * bound most recently; each row's own holder lives in its view tag.
     */
    private ChildViewHolder holderChild;
    private GroupViewHolder holderGroup;
    private Activity act = null;

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    public NewsListModeAdapter(List<DataObject> _data, Activity _act) {
        this.arr_data = _data;
        this.act = _act;

        // Loading and failure show the default cover, while an empty URI shows a different icon.
        // RGB_565 uses two bytes per pixel instead of four, halving bitmap memory but dropping
        // alpha.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.defaul_cover)
                .showImageForEmptyUri(R.mipmap.member_icon03)
                .showImageOnFail(R.mipmap.defaul_cover)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // ImageLoader is a process-wide singleton that other screens also initialise; displayImage
        // below is passed these options explicitly, so they apply whichever configuration the
        // loader holds.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(new ImageLoaderConfiguration.Builder(_act).defaultDisplayImageOptions(options).build());
    }

    @Override
    public int getGroupCount() {
        return arr_data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group must hold a List of DataObject under "paper_news"; a missing value makes
        // size() throw.
        List<DataObject> list = (List<DataObject>) arr_data.get(groupPosition).getVariable("paper_news");
        return list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return  arr_data.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<DataObject> list = (List<DataObject>) arr_data.get(groupPosition).getVariable("paper_news");
        return list.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A null convertView means there is no recyclable row, so the layout is inflated and its
        // views are cached in a holder on the tag, letting later rebinds skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_listmode_group, null);
            holderGroup = new GroupViewHolder();
            holderGroup.txtTitle = convertView.findViewById(R.id.cell_listmode_txt_version);
            holderGroup.imgGroup = convertView.findViewById(R.id.cell_listmode_img_tag);
            convertView.setTag(holderGroup);

        } else {
            holderGroup =(GroupViewHolder) convertView.getTag();
        }

        DataObject object = arr_data.get(groupPosition);
        // The "version" value must be an integer type because %d rejects other values with an
        // exception. The second number is the article count: version 3 with 5 articles fills 3 and
        // 5 into the title pattern.
        String title = String.format("第%d版(%d)", object.getVariable("version"), ((List<DataObject>) object.getVariable("paper_news")).size());
        holderGroup.txtTitle.setText(title);

        // isExpanded picks the indicator: put_away while open, expand while closed. Setting it on
        // every bind matters because a recycled view may still carry the other icon.
        if(isExpanded){
            holderGroup.imgGroup.setImageDrawable(act.getResources().getDrawable(R.mipmap.put_away));
        }else{
            holderGroup.imgGroup.setImageDrawable(act.getResources().getDrawable(R.mipmap.expand));
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_listmode_child, null);
            holderChild = new ChildViewHolder();
            holderChild.txtChild = convertView.findViewById(R.id.child_txt_des);
            holderChild.imgChild = convertView.findViewById(R.id.child_img_icon);
            holderChild.txtChildCate = convertView.findViewById(R.id.child_txt_cate);
            convertView.setTag(holderChild);

        } else {
            holderChild =(ChildViewHolder) convertView.getTag();
        }

        // Children are read straight from the group's nested list. "title", "category" and "cover"
        // must be non-null because toString is called on each.
        List<DataObject> list = (List<DataObject>) arr_data.get(groupPosition).getVariable("paper_news");

        DataObject childObject = list.get(childPosition);
        holderChild.txtChild.setText(childObject.getVariable("title").toString());
        holderChild.txtChildCate.setText(childObject.getVariable("category").toString());

        // Loads asynchronously into the possibly recycled image view; the listener only adds a
        // fade and does not change which image is shown.
        imageLoader.displayImage(childObject.getVariable("cover").toString(), holderChild.imgChild, options, animateFirstListener);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }



    /**
     * Fades an image in over 500 ms the first time its URI finishes loading. Later completions for
     * that URI, such as a recycled row served from the memory cache, appear without the animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Because this list is static, every adapter instance shares the record of shown URIs for
         * the life of the process, and the record only grows.
         */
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


    /**
     * Cached views of one group row, stored in that row's tag.
     */
    static class GroupViewHolder {
        TextView txtTitle;
        ImageView imgGroup;
    }

    static class ChildViewHolder {
        TextView txtChild;
        FMImageView imgChild;
        TextView txtChildCate;

    }
}
