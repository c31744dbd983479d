/*
 * A ListView that shows sectioned rows from a DataSource and pops up a delete button when a row is
 * swiped left. Each section takes one header position followed by its rows. The built-in adapter
 * maps flat positions to a section and row, using row -1 for headers, and asks the DataSource for
 * the matching view. Touch handling records where a press lands and flags a mostly horizontal
 * leftward drag as sliding. While sliding, it shows the popup beside the pressed row and routes
 * the button tap to DelButtonClickListener, while ordinary row taps go to Delegate.
 */
package library.com.fommii.fmdeleteitemlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fommii.android.framework.ui.FMIndexPath;
import com.ralnodor.twsgi.R;

public class FMDeleteItemListView extends ListView {

    private static final String TAG = "QQlistView";
    private PopupWindow mPopupWindow;
    private int mPopupWindowHeight;
    private int mPopupWindowWidth;
    private Button mDelBtn;

    private LayoutInflater mInflater;
    private int xDown;
    private int yDown;
    private int xMove;
    private int yMove;
    private int touchSlop;
    private boolean isSliding;
    /**
     * List position returned by pointToPosition, which is -1 when no row is under the finger.
     */
    private int mCurrentViewPos;
    private View mCurrentView;
    private DelButtonClickListener mListener;
    public Delegate delegate = null;
    public DataSource dataSource = null;

    /**
     * Created once per view and set as the list's adapter by every constructor and by the header
     * and footer overrides.
     */
    public FMBaseAdapter adapter = new FMBaseAdapter() {
        private int _count = 0;
        @Override
        public FMIndexPath indexPathForPosition(int position) {
            int num = dataSource.numberOfSectionsInListView(this);
            if(num == 0) {
                return FMIndexPath.instance(0, position);
            }
            FMIndexPath indexPath = null;
            int reducePosition = position;
            for(int i = 0; i < num; i++) {

                int rCount = dataSource.numberOfRowsInSection(this, i);
                if(reducePosition == 0) {
                    return FMIndexPath.instance(i, -1);
                } else {
                    if(reducePosition == 0 || rCount == 0) {
                        // no any item in this section
                        reducePosition = reducePosition - (rCount + 1);
                    } else {
                        if(reducePosition < (rCount + 1)) {
                            reducePosition = reducePosition - 1;
                            return FMIndexPath.instance(i, reducePosition);
                        }

                        reducePosition = reducePosition - (rCount + 1);
                    }
                }

            }
            return indexPath;
        }

        // Must agree with indexPathForPosition: sections of 2 and 3 rows give 3 + 4 = 7 positions.
        // With zero sections, the count is section 0's row count.
        @Override public int getCount() {

            if(dataSource == null) {
                return 0;
            }
            if(dataSource.numberOfSectionsInListView(this) == 0) {
                _count = dataSource.numberOfRowsInSection(this, 0);
                return _count;
            }
            int count = 0;
            for(int i = 0; i < dataSource.numberOfSectionsInListView(this); i++) {
                count = count + dataSource.numberOfRowsInSection(this, i) + 1;
            }
            _count = count;
            return count;
        }

        @Override public Object getItem(int position) {
            return null;
        }

        @Override public long getItemId(int position) {
            return position;
        }

        // The parent is cast to this class, so the adapter must be attached to an
        // FMDeleteItemListView.
        @Override public View getView(int position, View convertView, ViewGroup parent) {

            FMIndexPath indexPath = indexPathForPosition(position);
            if(indexPath.row < 0) {
                // as section
                return dataSource.getSectionView((FMDeleteItemListView)parent, convertView, indexPath.section);
            } else {
                // as item
                return dataSource.getItemView((FMDeleteItemListView)parent, convertView, indexPath);
            }
        }
    };

    public FMDeleteItemListView(Context context) {
        super(context);
        setAdapter(adapter);
        init();
    }

    public FMDeleteItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        init();
    }

    public FMDeleteItemListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAdapter(adapter);
        init();
    }

    /**
     * The adapter is detached before adding and set again afterwards, so the list wraps it again
     * with the new header included. addFooterView does the same for footers.
     */
    @Override
    public void addHeaderView(View v) {
        if(getAdapter() != null) {
            setAdapter(null);
        }
        super.addHeaderView(v);
        setAdapter(adapter);
    }

    @Override
    public void addFooterView(View v) {
        if(getAdapter() != null) {
            setAdapter(null);
        }
        super.addFooterView(v);
        setAdapter(adapter);
    }

    /** Every constructor runs this: the row taps, then the delete popup, inflater and touchSlop. */
    private void init() {

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(delegate != null) {
                    // The list's positions count the header views first; the adapter's do not.
                    delegate.didSelectRowAtIndexPath(view, adapter.indexPathForPosition(i - getHeaderViewsCount()));
                }
            }
        });
        mInflater = LayoutInflater.from(getContext());
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        View view = mInflater.inflate(R.layout.btn_delete, null);
        mDelBtn = view.findViewById(R.id.id_item_btn);
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        /*android 渲染 测量渲染界面大小 */
        mPopupWindow.getContentView().measure(0, 0);
        // Only the height is used later, to centre the popup on the swiped row.
        mPopupWindowHeight = mPopupWindow.getContentView().getMeasuredHeight();
        mPopupWindowWidth = mPopupWindow.getContentView().getMeasuredWidth();
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        // Refreshes the list at once, so the rows come from the new source.
        adapter.notifyDataSetChanged();
    }

    public void reloadData() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Sees every event before the list handles it, so the press position is recorded even when a
     * row or a scroll would consume the event.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                xDown = x;
                yDown = y;
                // A press while the popup is showing only closes it. Because super never sees this
                // press, the list neither scrolls nor clicks a row for it.
                if(mPopupWindow.isShowing()){
                    dismissPopWindow();
                    return false;/*return false拦截他的touch事件 */
                }
                /*当点击的位置为ListView某一项的时，则返回该项position */
                mCurrentViewPos = this.pointToPosition(xDown, yDown);
                // Child views are indexed from the first visible row, so this offset converts a
                // list position into a child index. A press off any row gives a null view, which
                // onTouchEvent checks.
                mCurrentView = getChildAt(mCurrentViewPos - getFirstVisiblePosition());
                break;
            case MotionEvent.ACTION_MOVE:
                xMove = x;
                yMove = y;
                int dx = xMove - xDown;
                int dy = yMove - yDown;
                // Sliding starts only for a leftward drag longer than touchSlop whose vertical
                // drift stays under touchSlop. It is cleared on the next ACTION_UP seen while
                // sliding.
                if (xMove < xDown && Math.abs(dx) > touchSlop && Math.abs(dy) < touchSlop) {
                    isSliding = true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * While sliding, every event is consumed, so the list neither scrolls nor fires a row click
     * for that gesture.
     */
    @Override public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (isSliding) {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    if (mCurrentView == null) {
                        break;
                    }
                    // 获得mCurrentView在窗口上的位置
                    int[] location = new int[2];
                    // x is the row's right edge, and y centres the popup on the row: a row with
                    // top 300, height 100 and a 40-high popup gives 300 + 50 - 20 = 330.
                    mCurrentView.getLocationOnScreen(location);
                    /*手指左移时popWindow的动画效果 */
                    mPopupWindow.setAnimationStyle(R.style.popwindow_delete_btn_anim_style);
                    /*进行更新 */
                    mPopupWindow.update();
                    /*popWindow的显示位置 */
                    mPopupWindow.showAtLocation(mCurrentView, Gravity.LEFT + Gravity.TOP,
                            location[0] + mCurrentView.getWidth(), location[1] + mCurrentView.getHeight() / 2 - mPopupWindowHeight / 2);
                    // The button is wired again on every move. Its tap reports mCurrentViewPos, a
                    // list position that counts header views, unlike the Delegate's index path.
                    // The popup closes only when a listener is set.
                    mDelBtn.setOnClickListener(new OnClickListener(){
                        @Override public void onClick(View v) {
                            if (mListener != null){
                                mListener.clickHappend(mCurrentViewPos);
                                mPopupWindow.dismiss();
                            }
                        }
                    });

                    break;
                case MotionEvent.ACTION_UP:
                    isSliding = false;
                    break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
    /**
     * 隐藏菜单
     */
    private void dismissPopWindow() {
        if(mPopupWindow != null && mPopupWindow.isShowing()){
            mPopupWindow.dismiss();
        }
    }
    /**
     * 设置回调刷新
     * @param listener
     */
    public void setDelButtonClickListener(DelButtonClickListener listener) {
        mListener = listener;
    }

    public interface DelButtonClickListener {
        void clickHappend(int position);
    }

    /**
     * numberOfSectionsInListView may return 0 for a flat list. In that case only section 0's row
     * count is read.
     */
    public interface DataSource {
        int numberOfSectionsInListView(FMBaseAdapter adapter);
        int numberOfRowsInSection(FMBaseAdapter adapter, int section);
        View getSectionView(FMDeleteItemListView listView, View reuseView, int section);
        View getItemView(FMDeleteItemListView listView, View reuseView, FMIndexPath indexPath);
    }

    public interface Delegate {
        void didSelectRowAtIndexPath(View view,FMIndexPath indexPath);
    }

    /**
     * Adds the mapping from flat position to index path that getView and the row-tap listener both
     * use.
     */
    public abstract class FMBaseAdapter extends BaseAdapter {
        public abstract FMIndexPath indexPathForPosition(int position);
    }
}
