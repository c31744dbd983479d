/*
 * Shows one newspaper issue as an expandable list of editions and articles, built from the "list"
 * entry of the DataObject passed under "data". Only one edition stays expanded at a time, and
 * tapping an article pushes a NewsDetailFragment for it. The expanded group and the scroll
 * position are kept in fields that outlive the view, so when the view is rebuilt, for example
 * after returning from the detail screen, viewDidAppear restores both.
 */
package com.ralnodor.twsgi.menu.news;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.fommii.android.framework.dataobject.DataObject;
import com.ralnodor.twsgi.MyFragment;
import com.ralnodor.twsgi.R;

import java.util.ArrayList;
import java.util.List;

public class NewsListModeFragment extends MyFragment implements AbsListView.OnScrollListener {

    private ExpandableListView listExpand;
    private List<DataObject> arr_list = null;
    private Activity act = null;
    public boolean isInit = false;

    private NewsListModeAdapter adapter = null;
    private List<Integer> arrSelect = new ArrayList<Integer>();
    /**
     * Index of the last expanded group, or -1 before any group has been expanded; it survives view
     * rebuilds because it lives on the fragment.
     */
    private int prevExpand = -1;

    /**
     * The first visible row and its pixel offset from the top are recorded while scrolling and fed
     * to setSelectionFromTop at the end of viewDidAppear.
     */
    int listPos = 0;
    int offSetY = 0;


    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);
        fragmentBar.setVisibility(View.GONE);
        act = getFragmentActivity();

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsListModeFragment.this.getFragmentActivity().popFragment();
            }
        });

        DataObject data = (DataObject) this.getVariable("data");
        arr_list = (List<DataObject>) data.getVariable("list");

        listExpand = view.findViewById(R.id.list_expand);
        listExpand.setOnScrollListener(this);

        adapter = new NewsListModeAdapter(arr_list, getActivity());

        listExpand.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The previously open group is re-expanded before the expand listener is attached, so
        // restoring it does not run the collapse logic.
        if(prevExpand != -1){
            listExpand.expandGroup(prevExpand);
        }

        listExpand.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

                // Collapses the previously open group so only one stays open: with group 2 open,
                // expanding 5 collapses 2 and records 5. prevExpand is not cleared on collapse, so
                // reopening that same group skips the collapse.
                if (groupPosition != prevExpand && prevExpand != -1)
                    listExpand.collapseGroup(prevExpand);
                prevExpand = groupPosition;
            }
        });

        listExpand.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                ImageView groupImage = v.findViewById(R.id.cell_listmode_img_tag);

                // The group click fires before the list toggles, so this reads the state prior to
                // the tap: an expanded group gets the expand icon as it closes. Returning false
                // lets the list perform the actual toggle.
                boolean expand = parent.isGroupExpanded(groupPosition);

                if (expand) {
                    groupImage.setImageDrawable(act.getResources().getDrawable(R.mipmap.expand));
                } else {
                    groupImage.setImageDrawable(act.getResources().getDrawable(R.mipmap.put_away));
                }
                return false;
            }
        });

        listExpand.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                NewsDetailFragment fragment = (NewsDetailFragment) new NewsDetailFragment().setLayoutResourceId(R.layout.layout_news_detail);
                // The tapped article comes from the same nested "paper_news" list that the adapter
                // renders, so the indices line up.
                DataObject dataObject =  ((List<DataObject>) arr_list.get(groupPosition).getVariable("paper_news")).get(childPosition);

                fragment.setDetailData(dataObject);
                NewsListModeFragment.this.getFragmentActivity().pushFragment(fragment, true);

                // Returning true consumes the click, so the list does no default handling.
                return true;
            }
        });

        listExpand.setSelectionFromTop(listPos, offSetY);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Top of the first visible row relative to the list, zero or negative when the row is
            // partly scrolled off. If row 4's top sits 30 px above the edge, the value is -30, and
            // restoring places row 4 at that same offset.
            offSetY = listExpand.getChildAt(0).getTop();

            Log.e("X", "offSetY" + offSetY);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItem, int totalItem) {

        if(firstVisibleItem!=0)
            listPos = firstVisibleItem;

    }
}
