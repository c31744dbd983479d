/*
 * Robolectric tests of the search tab under main.fgSearch enter a keyword, start the search by
 * button or by keyboard action, and check paging by ten, replacement by a new search, an empty
 * result and the reason shown for an empty keyword. The test data has 24 titles matching the
 * keyword used, so its pages arrive as 10, 10 and 4. rows leaves out the footer, which is the
 * loading row after the items.
 */
package com.ralnodor.twsgi.menu.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.twsgi.AppTestBase;
import com.ralnodor.twsgi.R;

import org.junit.Test;

public class SearchTabTest extends AppTestBase {
    private ListView list;

    private <T extends View> T find(int id) {
        return main.fgSearch.findViewById(id);
    }

    private void openSearchTab() {
        startApp();
        showTab(2);
        list = find(R.id.search_list);
    }

    private void search(String keyword, boolean keyboard) {
        EditText edit = find(R.id.search_edit_keyword);
        // Robolectric's Activity shadow answers getCurrentFocus from its own field, not the window.
        shadowOf(main.fgSearch).setCurrentFocus(main.fgSearch.getWindow().getCurrentFocus());
        edit.setText(keyword);
        // When keyboard is true the IME search action starts the search; otherwise the search
        // button does.
        if (keyboard) edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        else click(find(R.id.search_btn));
    }

    private int rows() {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.child_txt_des)).getText().toString();
    }

    @Test
    public void searchListsMatchesTenAtATimeThenTheNextPagesAndATapOpensTheArticle() {
        openSearchTab();
        search("新聞", false);
        waitFor("the first page", () -> rows() == 10);
        assertEquals("颱風新聞 第1則", title(0));
        assertEquals("政治", ((TextView) row(0).findViewById(R.id.child_txt_cate)).getText().toString());
        assertNotNull(((ImageView) row(0).findViewById(R.id.child_img_icon)).getDrawable());

        assertFalse(list.getAdapter().isEnabled(10)); // a tap on the loading row opens nothing
        swipeUp(list);
        waitFor("the second page", () -> rows() == 20);
        // Up to eight swipes are made, stopping at 24 rows, to reach the last page of four.
        for (int i = 0; i < 8 && rows() < 24; i++) swipeUp(list);
        waitFor("the last page", () -> rows() == 24);
        assertEquals("觀光新聞 第24則", title(23));
        for (int i = 0; i < 3; i++) swipeUp(list);
        assertEquals(24, rows());
        // Past the last page, the footer at position 24 is GONE because no page is loading.
        assertEquals(View.GONE, row(24).getVisibility());

        synchronized (server) { // a quick swipe: the list still glides while the new search has no row
            long t = SystemClock.uptimeMillis();
            // The quick drag goes down at y 10, then five moves of 60 px every 5 ms, then up at y
            // 310 after 30 ms. The keyboard search follows while server is still held.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
            for (int i = 1; i <= 5; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, MotionEvent.ACTION_MOVE, 100, 10 + i * 60, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 310, 0));
            search("新聞", true);
            settle();
        }
        waitFor("the new search", () -> rows() == 10);
        clickRow(list, 1);
        settle();
        assertEquals("選舉新聞 第2則", ((TextView) find(R.id.txt_news_title_noplay)).getText().toString());
    }

    @Test
    public void aNewSearchReplacesTheListNoMatchLeavesItEmptyAndAnErrorShowsItsReason() {
        openSearchTab();
        search("股市", true);
        waitFor("two matches", () -> rows() == 2);
        // Two titles match, and the second one is article 15.
        assertEquals("股市新聞 第15則", title(1));
        search("沒有這個字", true);
        waitFor("no match", () -> rows() == 0);
        settle();
        assertEquals(1, list.getChildCount()); // the footer alone
        search("", false);
        // An empty keyword brings up the reason alert.
        waitFor("the reason", () -> alertWith("請輸入關鍵字") != null);
    }
}
