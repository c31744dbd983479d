/*
 * Adds a header view, a footer view and sections to a vertical RecyclerView, driven by a
 * DataSource that supplies counts, holders and bindings. The built-in adapter turns each position
 * into an FMIndexPath (section, row), where row -1 marks a section's own view, and asks the
 * DataSource for that holder or binding. Header and footer slots are served from the stored views.
 * Every position is its own view type, so a holder is made and bound for one slot only. Clicks on
 * data rows go to the Delegate with their index path, and nothing is listed until a DataSource is
 * set.
 */
package library.com.fommii.fmrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fommii.android.framework.ui.FMIndexPath;

public class FMRecyclerView extends RecyclerView {

    public FMRecyclerView(Context context) {
        super(context);
        // The adapter field is initialised before this body runs, so a live adapter is attached;
        // with no DataSource yet it reports 0 items.
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        init();
    }

    public FMRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        init();
    }

    public FMRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        init();
    }

    private void init(){
    }

    //代理
    public interface DataSource {
        public int numberOfSectionsInListView(FMRecyclerAdapter adapter);
        public int numberOfRowsInSection(FMRecyclerAdapter adapter, int section);

        public ViewHolder getItemViewHolder(RecyclerView recyclerView, FMIndexPath indexPath);
        public ViewHolder getSectionViewHolder(RecyclerView recyclerView, int section);

        public void getItemView(ViewHolder holder, FMIndexPath indexPath);
        public void getSectionView(ViewHolder holder, int section);
    }
    public DataSource dataSource = null;

    public interface Delegate {
        public void didSelectRowAtIndexPath(View clickedView, FMIndexPath indexPath);
    }
    public Delegate delegate= null;

    public FMRecyclerAdapter adapter=new FMRecyclerAdapter(){
        @Override
        public int getItemCount() {
            if(dataSource==null)return 0;

            // extra slots for the header and footer views
            int extraSlots=0;
            if(mHeaderView!=null&&mFooterView==null || mHeaderView==null&mFooterView!=null)
                extraSlots=1;
            if(mHeaderView!=null&&mFooterView!=null)
                extraSlots=2;

            // With no sections the list is flat: section 0's row count is used and no section
            // views are added.
            if(dataSource.numberOfSectionsInListView(this)==0){
                _count = extraSlots + dataSource.numberOfRowsInSection(this, 0);
                return _count;
            }

            // Each section takes its rows plus one slot for its section view, e.g. sections of 2
            // and 3 rows give 3+4=7, plus the header and footer slots.
            _count=extraSlots;
            for(int i=0;i<dataSource.numberOfSectionsInListView(this);i++)
            {
                int c = dataSource.numberOfRowsInSection(this, i);
                _count+=(c+1);
            }
            return _count;
        }

        @Override
        public void onClick(View view) {
            if(delegate!=null){
                // The tag was set in onBindViewHolder to the position after the header, which is
                // what indexPathForPosition expects.
                delegate.didSelectRowAtIndexPath(view, adapter.indexPathForPosition((Integer)view.getTag()));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType equals the position (see getItemViewType), so slot 0 is the header and the
            // last slot, counted with the footer, is the footer.
            if(mHeaderView!=null&&viewType==0)
            {
                return new FMViewHolder(mHeaderView);
            }
            else if(mFooterView!=null&&viewType==getItemCount()-1)
            {
                return new FMViewHolder(mFooterView);
            }

            // Data positions start after the header; e.g. with a header and sections of 2 and 3
            // rows, position 4 becomes 3, which maps to section 1's own view (1,-1).
            int relative_type = viewType;
            if(mHeaderView!=null) relative_type-=1;
            FMIndexPath indexPath = indexPathForPosition(relative_type);

            ViewHolder holder = null;
            if(indexPath.row<0){
                //sectionView(-1)
                holder = dataSource.getSectionViewHolder((FMRecyclerView)parent, indexPath.section);
            }
            else{
                holder = dataSource.getItemViewHolder((FMRecyclerView)parent, indexPath);
            }
            // Only data and section holders get the listener, because header and footer holders
            // return earlier, so they never reach the Delegate.
            holder.itemView.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if(mHeaderView!=null&&position==0)
            {
                return;
            }
            else if(mFooterView!=null&&position==getItemCount()-1)
            {
                return;
            }
            int relative_position = position;
            if(mHeaderView!=null) relative_position-=1;

            FMIndexPath indexPath = indexPathForPosition(relative_position);
            if(indexPath.row<0){
                //sectionView(-1)
                dataSource.getSectionView(holder, indexPath.section);
            }
            else{
                dataSource.getItemView(holder, indexPath);
            }
            // The tag holds the data position (after any header view) for onClick.
            holder.itemView.setTag(relative_position);
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes each slot its own view type, which onCreateViewHolder
            // relies on to know which slot it is building.
            return position;
        }

        @Override
        public FMIndexPath indexPathForPosition(int pos) {

            //无区情况
            int section_count = dataSource.numberOfSectionsInListView(this);
            // Without sections the position is the row in section 0, so row is never -1 for a
            // non-negative position.
            if(section_count==0){
                return FMIndexPath.instance(0, pos);
            }

            //遍历每区
            for(int i=0;i<section_count;i++)
            {
                int c = dataSource.numberOfRowsInSection(this, i);
                // pos counts from the start of section i: 0 is the section view and 1..c are its
                // rows, so a section with c rows takes c+1 slots. E.g. with sections of 2 and 3
                // rows, pos 2 gives (0,1), and pos 5 drops by 3 to 2 in section 1 and gives (1,1).
                if(pos==0)
                {
                    return FMIndexPath.instance(i, -1);
                }

                if(pos==0||c==0||pos>=(1+c))
                {
                    pos-=(1+c);
                    continue;
                }
                else
                {
                    pos--;
                    return FMIndexPath.instance(i, pos);
                }
            }
            // A position past the last section's rows gives null.
            return null;
        }

        private int _count=0;
    };

    //头视图底部视图处理
    private View mHeaderView = null;
    private View mFooterView = null;

    public View getmHeaderView() {
        return mHeaderView;
    }

    public void setmHeaderView(View _mHeaderView) {
        mHeaderView = _mHeaderView;
        // Setting or clearing the header moves every position, and each position is its own view
        // type: the adapter is set again, so no holder made for another slot is reused.
        setAdapter(adapter);
    }

    public View getmFooterView() {
        return mFooterView;
    }

    public void setmFooterView(View _mFooterView) {
        mFooterView = _mFooterView;
        // Setting or clearing the footer adds or drops the last slot, and each position is its own
        // view type: the adapter is set again, so no holder made for another slot is reused.
        setAdapter(adapter);
    }

    public void reloadData(){
        adapter.notifyDataSetChanged();
    }
    /**
     * The list is refreshed right away, so counts and views then come from the new DataSource.
     */
    public void setDataSource(DataSource _dataSource){
        dataSource = _dataSource;
        adapter.notifyDataSetChanged();
    }

    /**
     * Plain holder that wraps the header and footer views.
     */
    public static class FMViewHolder extends ViewHolder{
        public FMViewHolder(View itemView) {
            super(itemView);
        }
    }



    //adapter
    public abstract class FMRecyclerAdapter extends Adapter implements View.OnClickListener{
        /**
         * Maps a position counted after any header slot to a (section, row) path, with row -1 for
         * a section's own view.
         */
        public abstract FMIndexPath indexPathForPosition(int pos);
    }
}
