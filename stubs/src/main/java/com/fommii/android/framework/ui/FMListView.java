// Stand-in for the framework's FMListView: a ListView fed by a sectioned DataSource (a section
// view, then its rows; no sections: plain rows of section 0) that hands taps to its Delegate.
package com.fommii.android.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class FMListView extends ListView {
    public interface DataSource {
        int numberOfSectionsInListView(FMBaseAdapter adapter);
        int numberOfRowsInSection(FMBaseAdapter adapter, int section);
        View getItemView(FMListView listView, View convertView, FMIndexPath indexPath);
        View getSectionView(FMListView listView, View convertView, int section);
    }

    public interface Delegate {
        void didSelectRowAtIndexPath(View view, FMIndexPath indexPath);
    }

    public abstract static class FMBaseAdapter extends BaseAdapter {
        public abstract FMIndexPath indexPathForPosition(int position);
    }

    public Delegate delegate = null;
    public DataSource dataSource = null;

    private final FMBaseAdapter adapter = new FMBaseAdapter() {
        @Override
        public FMIndexPath indexPathForPosition(int position) {
            int sections = dataSource.numberOfSectionsInListView(this);
            if (sections == 0) return FMIndexPath.instance(0, position);
            for (int section = 0; section < sections; section++) {
                int rows = dataSource.numberOfRowsInSection(this, section);
                if (position <= rows) return FMIndexPath.instance(section, position - 1);
                position -= rows + 1;
            }
            return null;
        }

        @Override
        public int getCount() {
            if (dataSource == null) return 0;
            int sections = dataSource.numberOfSectionsInListView(this);
            if (sections == 0) return dataSource.numberOfRowsInSection(this, 0);
            int count = 0;
            for (int section = 0; section < sections; section++) {
                count += dataSource.numberOfRowsInSection(this, section) + 1;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return indexPathForPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FMIndexPath indexPath = indexPathForPosition(position);
            if (indexPath.row < 0) {
                return dataSource.getSectionView(FMListView.this, convertView, indexPath.section);
            }
            return dataSource.getItemView(FMListView.this, convertView, indexPath);
        }
    };

    public FMListView(Context context) {
        this(context, null);
    }

    public FMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (delegate != null && position < adapter.getCount()) {
                    delegate.didSelectRowAtIndexPath(view, adapter.indexPathForPosition(position));
                }
            }
        });
    }

    public void reloadData() {
        adapter.notifyDataSetChanged();
    }
}
