/*
 * Robolectric tests that place each library widget in a plain Activity, feed it fixed data or
 * synthetic touches, and check what it shows and which callbacks fire. Picker callbacks and list
 * delegates all append to the shared calls list, so asserting that list checks both which calls
 * happened and their order. The show helper lays a view out at 400 by 400 and drains the main
 * looper before children are read.
 */
package library.com.fommii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fommii.android.framework.ui.FMIndexPath;
import com.ralnodor.twsgi.R;
import com.ralnodor.twsgi.menu.read.IntroContentAdapter;

import library.com.fommii.fmdeleteitemlistview.FMDeleteItemListView;
import library.com.fommii.fmpicker.FMPickerDialog;
import library.com.fommii.fmrecyclerview.FMRecyclerView;
import library.com.fommii.touchimageview.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Activity activity;
    /**
     * JUnit makes a new instance per test method, so this list starts empty in each test.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(View view) {
        // The 400 by 400 size fixes the numbers used below: pinches centre on 200, and a 100-pixel
        // bitmap fitted here gives scale 4.
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 400));
        // Runs the queued layout pass so children exist and have positions before a test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FMPickerDialog picker() {
        FMPickerDialog dialog = new FMPickerDialog(activity, Arrays.asList("甲", "乙", "丙"), 1, "選擇");
        dialog.show();
        return dialog;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // Robolectric's legacy NumberPicker keeps displayed values to itself
    public void pickerConfirmHandsBackTheChosenStringAndIndexCancelSaysSoBothClose() {
        FMPickerDialog dialog = picker();
        dialog.setPickerCallback(recordingCallback());
        assertEquals("選擇", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        NumberPicker wheel = dialog.findViewById(R.id.main_picker);
        // The wheel starts on the constructor's index, so 1 shows the second item.
        assertEquals(1, wheel.getValue());
        assertEquals("乙", shownText(wheel));
        wheel.setValue(2);
        assertEquals("丙", shownText(wheel));
        // The right button confirms: both confirm callbacks fire, text first, then text with index
        // appended, and the dialog dismisses itself.
        dialog.findViewById(R.id.btn_right).performClick();
        assertEquals(Arrays.asList("丙", "丙2"), calls);
        assertFalse(dialog.isShowing());

        FMPickerDialog other = picker();
        other.setPickerCallback(recordingCallback());
        // The left button cancels; only the last entry is checked, since the first dialog's two
        // entries remain.
        other.findViewById(R.id.btn_left).performClick();
        assertEquals("cancel", calls.get(calls.size() - 1));
        assertFalse(other.isShowing());

        FMPickerDialog silent = picker();
        // With no callback set, confirming must still close the dialog.
        silent.findViewById(R.id.btn_right).performClick();
        assertFalse(silent.isShowing());
    }

    /** The text in the middle of the wheel. */
    private static String shownText(ViewGroup wheel) {
        for (int i = 0; i < wheel.getChildCount(); i++) {
            if (wheel.getChildAt(i) instanceof EditText) return ((EditText) wheel.getChildAt(i)).getText().toString();
        }
        return null;
    }

    private FMPickerDialog.PickerSelectFinishedCallback recordingCallback() {
        // The index case appends the number straight to the text, so index 2 reads as the item
        // followed by 2.
        return new FMPickerDialog.PickerSelectFinishedCallback() {
            public void onCancel() { calls.add("cancel"); }
            public void onConfirm(String content) { calls.add(content); }
            public void onConfirmbyIndex(String content, int index) { calls.add(content + index); }
        };
    }

    /** Sections of 2 and 3 rows (none when sections is 0: 3 plain rows). */
    private FMRecyclerView recycler(final int sections) {
        FMRecyclerView list = new FMRecyclerView(activity);
        list.setDataSource(new FMRecyclerView.DataSource() {
            public int numberOfSectionsInListView(FMRecyclerView.FMRecyclerAdapter adapter) { return sections; }
            // Two sections give 2 rows for section 0 and 3 for section 1; with none, section 0
            // gets 0 + 2 + 1 = 3.
            public int numberOfRowsInSection(FMRecyclerView.FMRecyclerAdapter adapter, int section) { return section + 2 + (sections == 0 ? 1 : 0); }
            public RecyclerView.ViewHolder getItemViewHolder(RecyclerView recyclerView, FMIndexPath indexPath) { return new FMRecyclerView.FMViewHolder(new TextView(activity)); }
            public RecyclerView.ViewHolder getSectionViewHolder(RecyclerView recyclerView, int section) { return new FMRecyclerView.FMViewHolder(new TextView(activity)); }
            public void getItemView(RecyclerView.ViewHolder holder, FMIndexPath indexPath) { ((TextView) holder.itemView).setText(indexPath.section + "." + indexPath.row); }
            public void getSectionView(RecyclerView.ViewHolder holder, int section) { ((TextView) holder.itemView).setText("S" + section); }
        });
        list.delegate = (view, indexPath) -> calls.add(indexPath.section + "." + indexPath.row);
        return list;
    }

    private List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Headers here are FrameLayouts, so any non-TextView child reads as header; only
            // laid-out children appear, so every row must fit in 400 pixels.
            texts.add(child instanceof TextView ? ((TextView) child).getText().toString() : "header");
        }
        return texts;
    }

    @Test
    public void recyclerShowsSectionsThenTheirRowsPlainRowsWithoutAndTapsReachTheDelegate() {
        FMRecyclerView sectioned = recycler(2);
        sectioned.setmHeaderView(new FrameLayout(activity));
        TextView footer = new TextView(activity);
        footer.setText("footer");
        sectioned.setmFooterView(footer);
        show(sectioned);
        // Header, each section view then its rows, then footer: 1 + (1 + 2) + (1 + 3) + 1 = 9
        // children.
        assertEquals(Arrays.asList("header", "S0", "0.0", "0.1", "S1", "1.0", "1.1", "1.2", "footer"), texts(sectioned));
        // Child 7 is the last row of section 1; it must report row 2, so neither the header nor
        // the section views count in the row index.
        sectioned.getChildAt(7).performClick();
        assertEquals(Arrays.asList("1.2"), calls);

        FMRecyclerView plain = recycler(0);
        show(plain);
        plain.setmHeaderView(new FrameLayout(activity)); // after the rows are shown
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("header", "0.0", "0.1", "0.2"), texts(plain));
        // Child 2 is the second row after the header, so 0.1 follows the earlier 1.2.
        plain.getChildAt(2).performClick();
        assertEquals(Arrays.asList("1.2", "0.1"), calls);
    }

    @Test
    public void deleteListMadeInCodeTakesATapBelowItsHeaderToThatRow() {
        FMDeleteItemListView list = new FMDeleteItemListView(activity);
        list.setDataSource(new FMDeleteItemListView.DataSource() {
            public int numberOfSectionsInListView(FMDeleteItemListView.FMBaseAdapter adapter) { return 0; }
            public int numberOfRowsInSection(FMDeleteItemListView.FMBaseAdapter adapter, int section) { return 3; }
            public View getSectionView(FMDeleteItemListView listView, View reuseView, int section) { return null; }
            public View getItemView(FMDeleteItemListView listView, View reuseView, FMIndexPath indexPath) { return new TextView(activity); }
        });
        list.delegate = (view, indexPath) -> calls.add(indexPath.section + "." + indexPath.row);
        // The header takes adapter position 0, so a tap on child 2 must come back as row 1, not 2.
        list.addHeaderView(new TextView(activity));
        show(list);
        float y = list.getChildAt(2).getTop() + 1;
        long t = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart make a tap, not a scroll or long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        // ListView delivers pressed state and the click through posted, possibly delayed messages,
        // so the clock moves on before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("0.1"), calls);
    }

    @Test
    public void introPagesEachUrlAt85PercentAndRemovesDestroyedPages() {
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new IntroContentAdapter(Arrays.asList("http://127.0.0.1:1/a.png", "http://127.0.0.1:1/b.png", "http://127.0.0.1:1/c.png"), activity));
        show(pager);
        // ViewPager keeps one page on each side of the current one by default, so at page 0 only
        // pages 0 and 1 exist.
        assertEquals(2, pager.getChildCount());
        assertEquals(0.85f, pager.getChildAt(0).getAlpha(), 0.001f);
        View first = pager.getChildAt(0);
        // Jumping to the last page keeps pages 1 and 2 and destroys page 0, whose view must leave
        // the pager.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getChildCount());
        assertFalse(first.getParent() == pager);
        assertTrue(pager.getChildAt(0) instanceof ImageView);
    }

    /** Zoom over the fitted size that the image matrix shows. */
    private static float scale(ImageView view) {
        // MSCALE_X is the horizontal factor from bitmap pixels to view pixels.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static void pinch(View view, float fromSpan, float toSpan) {
        // Fingers sit on y = 200, symmetric about x = 200; for 200 to 380 they start at 100 and
        // 300, spread 18 pixels a step, and end at 10 and 390, a ratio of 1.9.
        long t = SystemClock.uptimeMillis();
        float c = 200;
        view.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, c - fromSpan / 2, c));
        view.onTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, c - fromSpan / 2, c + fromSpan / 2));
        for (int i = 1; i <= 10; i++) {
            float span = fromSpan + (toSpan - fromSpan) * i / 10;
            view.onTouchEvent(event(t + i * 20, MotionEvent.ACTION_MOVE, 2, c - span / 2, c + span / 2));
        }
        view.onTouchEvent(event(t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, c - toSpan / 2, c + toSpan / 2));
        view.onTouchEvent(event(t + 240, MotionEvent.ACTION_UP, 1, c - toSpan / 2, c));
    }

    private static MotionEvent event(long downTime, int action, int pointers, float x0, float x1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomStaysWithinTheMaximumAndResetUndoesIt() {
        TouchImageView image = new TouchImageView(activity);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // The maximum is relative to the fitted size, so the cap asserted below is fitted times 4,
        // a matrix scale of 16.
        image.setMaxZoom(4f);
        show(image);
        float fitted = scale(image);
        assertEquals(4f, fitted, 0.01f);

        // One pinch multiplies the span by 1.9, so the zoom should pass 1.5 times fitted.
        pinch(image, 200, 380);
        assertTrue(scale(image) > fitted * 1.5f);
        pinch(image, 200, 380);
        pinch(image, 200, 380);
        // Three pinches would compound to about 1.9 cubed, roughly 6.9, so ending at exactly 4
        // times fitted shows the zoom is held at the maximum.
        assertEquals(fitted * 4f, scale(image), 0.01f);
        // Each shrinking pinch is near 180 / 380, about 0.47; four from the cap would reach about
        // 4 × 0.05 = 0.2, so ending at fitted shows the zoom stops there.
        for (int i = 0; i < 4; i++) pinch(image, 380, 180);
        assertEquals(fitted, scale(image), 0.01f);

        pinch(image, 200, 380);
        image.resetImageScale();
        assertEquals(fitted, scale(image), 0.01f);
    }
}
