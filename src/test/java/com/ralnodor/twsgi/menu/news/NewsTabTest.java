/*
 * Robolectric tests of the news tab look up views under main.fgNews, then click buttons and check
 * pager positions, visibility and texts. Each test starts the app and waits for either the date on
 * btn_date or an alert. The counts asserted here depend on the test data: four pages in an issue,
 * three issues in the date list, and three version groups in list mode. The helpers look a view up
 * again on every call, so a view that a mode change has replaced is always read fresh.
 */
package com.ralnodor.twsgi.menu.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralnodor.twsgi.AccountManager;
import com.ralnodor.twsgi.AppTestBase;
import com.ralnodor.twsgi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NewsTabTest extends AppTestBase {

    /**
     * Each call searches main.fgNews again. After a switch to the reader or to list mode, this
     * returns that mode's view, or null once the view is gone; the checks on txt_progress and
     * btn_goRead rely on that.
     */
    private <T extends View> T find(int id) {
        return main.fgNews.findViewById(id);
    }

    /**
     * The date on btn_date is what marks the current issue as loaded. Tests that need pages start
     * here, because until the issue arrives the pager can still lack an adapter, as the retry
     * test's null check shows.
     */
    private void startOnCurrentIssue() {
        startApp();
        waitFor("the current issue", () -> "2026年12月01日".contentEquals(((Button) find(R.id.btn_date)).getText()));
    }

    private ViewPager pager() {
        return find(R.id.item_pager);
    }

    @Test
    public void currentIssueShowsItsCoversAndDateWithPrevNextHiddenAtTheEnds() {
        startOnCurrentIssue();
        // The current issue has four covers. From item 0, three clicks on next reach item 3, the
        // last one, where next hides and prev shows.
        assertEquals(4, pager().getAdapter().getCount());
        assertEquals(View.GONE, find(R.id.btn_prev).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.btn_next).getVisibility());
        for (int i = 0; i < 3; i++) {
            click(find(R.id.btn_next));
            // Each move is settled before the next click, so item 3 is reached only by three
            // completed moves.
            settle();
        }
        assertEquals(3, pager().getCurrentItem());
        assertEquals(View.VISIBLE, find(R.id.btn_prev).getVisibility());
        assertEquals(View.GONE, find(R.id.btn_next).getVisibility());
        click(find(R.id.btn_prev));
        settle();
        assertEquals(2, pager().getCurrentItem());
    }

    @Test
    public void withoutNetworkAnAlertOffersRetryAndRetryLoadsTheIssue() {
        // The active network is kept before it is cleared, so that the same one can be put back
        // for the retry. With no network, the start meets no connection and the alert appears.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startApp();
        waitFor("the no-network alert", () -> alertWith("請確認您的連線狀態!") != null);
        AlertDialog alert = alertWith("請確認您的連線狀態!");
        click(find(R.id.btn_goRead)); // no issue yet: read and list mode open nothing
        click(find(R.id.btn_listmode));
        // btn_goRead is still found, so neither click replaced the cover view with the reader or
        // the list.
        assertNotNull(find(R.id.btn_goRead));
        // The network comes back before the neutral button is pressed, because the retry must
        // reach the server to load the four pages.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("the issue after retry", () -> pager().getAdapter() != null && pager().getAdapter().getCount() == 4);
    }

    @Test
    public void code100ShowsTheReasonAndClearsTheLoginOnceConfirmed() {
        // An expired token, with isCheckFinished cleared, makes the start run the login check
        // again; the code-100 answer to that check brings up the alert with the reason.
        AccountManager.saveToken(app, "expired");
        AccountManager.instance().isCheckFinished = false;
        startApp();
        waitFor("the reason", () -> alertWith("登入已逾時，請重新登入") != null);
        // While the alert is up the login is still stored. The token is checked after the negative
        // button only once idle has run the pending work.
        assertTrue(AccountManager.isLogin(app));
        alertWith("登入已逾時，請重新登入").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(AccountManager.getToken(app));
    }

    @Test
    public void theDateButtonListsEveryIssueAndChoosingOneShowsIt() {
        startOnCurrentIssue();
        click(find(R.id.btn_date));
        idle();
        // The date list is the latest alert dialog. Its three items are the issues, and item 1 is
        // an earlier issue than the current one.
        ShadowAlertDialog dates = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, dates.getItems().length);
        assertEquals("2026年11月24日", dates.getItems()[1].toString());
        dates.clickOnItem(1);
        waitFor("the chosen issue", () -> "2026年11月24日".contentEquals(((Button) find(R.id.btn_date)).getText()));
        // The chosen earlier issue also has four pages.
        assertTrue(((NewsPagerAdapter) pager().getAdapter()).getCount() == 4);
    }

    @Test
    public void pageReaderOpensOnThePageShownFollowsThePagerZoomsOnTapAndGoesBack() {
        // Next, next, then prev leaves the pager on item 1, so the reader must open on its second
        // page, shown as 2 / 4.
        startOnCurrentIssue();
        click(find(R.id.btn_next));
        click(find(R.id.btn_next));
        click(find(R.id.btn_prev));
        settle();
        click(find(R.id.btn_goRead));
        settle();
        // The reader's pager uses the same id, item_pager, so find now returns it instead of the
        // covers' pager.
        ViewPager readerPager = find(R.id.item_pager);
        assertEquals(1, readerPager.getCurrentItem());
        assertEquals("2 / 4", ((TextView) find(R.id.txt_progress)).getText().toString());
        assertEquals("2026年12月01日", ((TextView) find(R.id.txt_date)).getText().toString());
        click(find(R.id.btn_seeknext));
        settle();
        assertEquals("3 / 4", ((TextView) find(R.id.txt_progress)).getText().toString());
        // The seek bar counts from 0, as the pager does: page 3 / 4 is progress 2, and setting
        // progress 0 sends the pager back to item 0.
        assertEquals(2, ((SeekBar) find(R.id.seek_bar)).getProgress());
        ((SeekBar) find(R.id.seek_bar)).setProgress(0);
        settle();
        assertEquals(0, readerPager.getCurrentItem());

        View zoom = find(R.id.zoom_image);
        // A tap on the shown page opens zoom_image, and a tap on the zoom view hides it again.
        click(readerPager.getChildAt(0));
        assertEquals(View.VISIBLE, zoom.getVisibility());
        click(zoom);
        assertEquals(View.GONE, zoom.getVisibility());

        click(find(R.id.btn_back));
        settle();
        // Back removes the reader, so its progress text is no longer found, while the covers' read
        // button is.
        assertNull(find(R.id.txt_progress));
        assertNotNull(find(R.id.btn_goRead));
    }

    @Test
    public void listModeShowsVersionsOneOpenAtATimeAndATapOpensTheArticle() {
        startOnCurrentIssue();
        click(find(R.id.btn_listmode));
        settle();
        ExpandableListView list = find(R.id.list_expand);
        // List mode groups the issue's articles into three version groups. The first group's label
        // carries its count of three.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("第1版(3)", ((TextView) list.getChildAt(0).findViewById(R.id.cell_listmode_txt_version)).getText().toString());
        // Group 1 is opened first, then group 0. Only one group stays open, so group 0 ends up
        // open and shows the put_away icon.
        clickRow(list, 1);
        clickRow(list, 0);
        assertTrue(list.isGroupExpanded(0));
        assertEquals(R.mipmap.put_away, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.cell_listmode_img_tag)).getDrawable()).getCreatedFromResId());
        View row = list.getChildAt(1);
        assertEquals("颱風新聞 第1則", ((TextView) row.findViewById(R.id.child_txt_des)).getText().toString());
        assertEquals("政治", ((TextView) row.findViewById(R.id.child_txt_cate)).getText().toString());
        // With group 0 open, its three children take rows 1 to 3, so row 4 is group 1's header.
        // Opening group 1 closes group 0.
        clickRow(list, 4);
        assertTrue(list.isGroupExpanded(1));
        assertTrue(!list.isGroupExpanded(0));

        // Once group 0 is closed, row 0 is its header and row 1 is group 1's header, so row 2 is
        // group 1's first child, article 4.
        clickRow(list, 2);
        settle();
        assertEquals("科技新聞 第4則", ((TextView) find(R.id.txt_news_title_noplay)).getText().toString());
        // The first close shuts the article. The second close leaves list mode, which makes
        // btn_goRead findable again.
        click(find(R.id.btn_close));
        settle();
        click(find(R.id.btn_close));
        settle();
        click(find(R.id.btn_goRead));
        settle();
        click(find(R.id.btn_listmode));
        settle();
        ExpandableListView fromReader = find(R.id.list_expand);
        // List mode opened from the reader shows the same three groups.
        assertEquals(3, fromReader.getExpandableListAdapter().getGroupCount());
    }
}
