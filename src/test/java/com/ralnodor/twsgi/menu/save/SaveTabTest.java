/*
 * Robolectric tests of the saved-articles tab under main.fgSave post saves straight to the test
 * server, then check paging by ten, the intro dialog, refresh, keyword filtering and
 * swipe-to-delete. openSavedTab calls logIn before the posts, because each save carries the token,
 * and before startApp, so the first page loads logged in. Where a step must happen before a reply
 * comes back, such as catching the loading footer or drawing the list before its first page, the
 * test holds server's monitor around that step.
 */
package com.ralnodor.twsgi.menu.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.twsgi.AppTestBase;
import com.ralnodor.twsgi.Constants;
import com.ralnodor.twsgi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SaveTabTest extends AppTestBase {
    private ListView list;

    private <T extends View> T find(int id) {
        return main.fgSave.findViewById(id);
    }

    /** Logged in with articles 1..count saved (the newest first), on the saved tab. */
    private void openSavedTab(int count) throws Exception {
        String token = logIn();
        // Ids are saved in the order 1 to count, and the list shows the newest first: with 12
        // saved, row 0 is article 12 and row 11 is article 1.
        for (int id = 1; id <= count; id++) post(Constants.API_DOMAIN + Constants.API_DO_SAVE_NEWS, "token=" + token + "&news_id=" + id);
        startApp();
        showTab(1);
        list = find(R.id.list_save);
        // The first page holds at most ten rows: 3 saved give min(3, 10) = 3 rows, and 12 saved
        // give 10.
        waitFor("the first page", () -> rows() == Math.min(count, 10));
        settle();
    }

    private int rows() {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private String title(int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.txt_title)).getText().toString();
    }

    private void scrollToEnd() {
        // At most five swipes are made, stopping once the last adapter position, the footer, is
        // visible.
        for (int i = 0; i < 5 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
            swipeUp(list);
        }
    }

    @Test
    public void loggedOutTheListStaysEmpty() {
        startApp();
        showTab(1);
        settle();
        list = find(R.id.list_save);
        // Logged out, nothing is loaded, and the list has no rows.
        assertEquals(0, rows());
    }

    @Test
    public void savedListPagesByTenShowsTheIntroOnceRefreshesAndOpensAnArticle() throws Exception {
        openSavedTab(12);
        assertEquals("觀光新聞 第12則", title(0));
        assertEquals("體育", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_cate)).getText().toString());

        Dialog intro = null;
        // The intro is the shown dialog that has a btn_close. If several have one, the last one
        // listed is kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.btn_close) != null) intro = dialog;
        }
        assertTrue(intro.isShowing());
        intro.findViewById(R.id.btn_close).performClick();
        // Closing the intro stores accessIntro as yes, and the intro is then not showing when the
        // tab is shown again.
        assertEquals("yes", Constants.get(app, "accessIntro"));

        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertTrue(!list.getAdapter().isEnabled(10)); // a tap on the loading row opens nothing
        // While server is held, the second page cannot arrive yet, so the footer is caught
        // visible. Once twelve rows are in, it hides and stays hidden on further scrolling.
        synchronized (server) {
            swipeUp(list);
            assertEquals(View.VISIBLE, footer.getVisibility());
        }
        waitFor("the second page", () -> rows() == 12);
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals("颱風新聞 第1則", title(11));
        scrollToEnd();
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(12, rows());

        scrollToTop(list);
        pullToRefresh(find(R.id.refresh_layout));
        waitFor("the refresh", () -> rows() == 10);

        clickRow(list, 1);
        settle();
        assertEquals("農業新聞 第11則", ((TextView) find(R.id.txt_news_title_noplay)).getText().toString());
        click(find(R.id.btn_close));
        settle();
        // After the article is closed, the list still has exactly one footer.
        assertEquals(1, ((ListView) find(R.id.list_save)).getFooterViewsCount());

        showTab(0);
        synchronized (server) { // the list is drawn before its first page is back
            showTab(1);
        }
        assertTrue(!intro.isShowing());
    }

    @Test
    public void theKeywordKeepsMatchingTitlesAndEmptyShowsAllAgain() throws Exception {
        openSavedTab(12);
        EditText keyword = find(R.id.edit_keyword);
        keyword.setText("第1");
        click(find(R.id.btn_search));
        idle();
        // Only the first page is loaded, articles 12 down to 3. Of these, the titles containing
        // the keyword are 12, 11 and 10, so there are three rows and article 10 is last.
        assertEquals(3, rows());
        assertEquals("能源新聞 第10則", title(2));
        keyword.setText("");
        // An empty keyword sent through the keyboard's search action brings back the whole page of
        // ten.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(10, rows());
    }

    @Test
    public void aLeftSwipeOffersDeleteAndTheConfirmRemovesTheArticle() throws Exception {
        openSavedTab(3);
        View firstRow = list.getChildAt(0);
        float y = firstRow.getTop() + firstRow.getHeight() / 2f;
        // A drag from x 250 to x 100 across the middle of the first row is the left swipe that
        // offers delete.
        drag(list, 250, y, 100, y);
        View delete = popupButton();
        assertNotNull(delete);
        delete.performClick();
        idle();
        AlertDialog confirm = alertWith("您確定要刪除此篇文章？");
        // The neutral button cancels the delete, so all three articles stay.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals(3, rows());

        drag(list, 250, y, 100, y);
        popupButton().performClick();
        idle();
        // The negative button confirms. The reload shows two rows headed by article 2, and the
        // server's saved list no longer holds id 3.
        alertWith("您確定要刪除此篇文章？").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the reload", () -> rows() == 2);
        assertEquals("選舉新聞 第2則", title(0));
        String left = post(Constants.API_DOMAIN + Constants.API_GET_SAVE_NEWS, "token=" + com.ralnodor.twsgi.AccountManager.getToken(app));
        assertTrue(!left.contains("\"news_id\":3"));
    }

    /**
     * The delete button lives in a window of its own, so every root view known to
     * WindowManagerGlobal is searched for a shown id_item_btn.
     */
    private View popupButton() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View button = windows.getRootView(name).findViewById(R.id.id_item_btn);
            if (button != null && button.isShown()) return button;
        }
        return null;
    }
}
