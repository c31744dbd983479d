/*
 * Expandable list adapter in which each group DataObject is a volume with an Integer "version",
 * shown as the header "第N卷". Its "news" variable holds the child DataObjects, each with "title",
 * "page" and an optional "button". Counts, getChild and getChildView all reach children through
 * "news", so every group needs a non-null list there. Row views are reused through holders stored
 * as view tags.
 */
package com.ralnodor.twsgi.menu.read;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fommii.android.framework.dataobject.DataObject;
import com.ralnodor.twsgi.R;

import java.util.List;

public class NewPersonAdapter extends BaseExpandableListAdapter{

	private List<DataObject> arr_data = null;
	private Activity act = null;
	
	/**
	 * Each holder field keeps only the holder from the most recent bind; every getView call
	 * reassigns it before use.
	 */
	private GroupViewHolder holderGroup;
	private ChildViewHolder holderChild;
	
	public NewPersonAdapter(List<DataObject> arr_data, Activity act) {
		this.arr_data = arr_data;
		this.act = act;
	}
	
	@Override
	public int getGroupCount() {
		return arr_data.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Unchecked cast; a "news" value that is not a List throws ClassCastException, and a null
		// one throws NullPointerException.
		return ((List<DataObject>)this.arr_data.get(groupPosition).getVariable("news")).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.arr_data.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((List<DataObject>)this.arr_data.get(groupPosition).getVariable("news")).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every id is 0; hasStableIds returns false, so the list does not rely on them.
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
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent drops the layout params declared on the XML root.
			convertView = inflater.inflate(R.layout.cell_new_person_header, null);
			
			this.holderGroup = new GroupViewHolder();
			this.holderGroup.txtTitle = convertView.findViewById(R.id.txt_header_title);
			
			convertView.setTag(this.holderGroup);
		}
		else {
			this.holderGroup = (GroupViewHolder)convertView.getTag();
		}
		
		if (arr_data.size() > 0) {
			// "version" must be an Integer, because %d rejects other types; 3 gives "第3卷".
			String title = String.format("第%d卷",(Integer)arr_data.get(groupPosition).getVariable("version"));
			
			this.holderGroup.txtTitle.setText(title);
		}
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_new_person_body, null);
			this.holderChild = new ChildViewHolder();
			
			this.holderChild.txtTitle = convertView.findViewById(R.id.txt_title);
			this.holderChild.txtPage = convertView.findViewById(R.id.txt_page);
			this.holderChild.imgPlay = convertView.findViewById(R.id.img_play);
			
			convertView.setTag(this.holderChild);
		}
		else {
			this.holderChild = (ChildViewHolder)convertView.getTag();
		}
		
		if (arr_data.size() > 0) {
			
			List<DataObject> news = (List<DataObject>)arr_data.get(groupPosition).getVariable("news");
			
			if (news.size() > 0) {
				
				DataObject data = news.get(childPosition);
				
				String title = data.getVariable("title").toString();
				String page = data.getVariable("page").toString();
				
				this.holderChild.txtTitle.setText(title);
				this.holderChild.txtPage.setText(page);
				// The icon is first made visible because a reused row may still carry a hidden
				// icon from earlier data.
				this.holderChild.imgPlay.setVisibility(View.VISIBLE);
				// The icon stays only when the value's string parses as true, which is
				// case-insensitive "true"; null, "false" or "yes" hide it. INVISIBLE keeps the
				// icon's space in the row.
				if (data.getVariable("button") == null
						|| data.getVariable("button").equals(null)
						|| (!Boolean.parseBoolean(data.getVariable("button").toString()))) {
					this.holderChild.imgPlay.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	static class GroupViewHolder {
		TextView txtTitle;
	}
	
	static class ChildViewHolder {
		TextView txtTitle;
		TextView txtPage;
		ImageView imgPlay;
	}
}
