/*
 * Opens articles from the news tab's list mode and checks what readers see in each login state.
 * Each test starts the app, waits for the current issue to load, and taps its way to an article of
 * the first version. Logins are stored through logIn, and the local server decides per account
 * whether to serve the full content. The tests cover the content gate, the image viewer, sharing,
 * saving to the saved tab and article audio.
 */
package com.ralnodor.twsgi.menu.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnodor.twsgi.AppTestBase;
import com.ralnodor.twsgi.Constants;
import com.ralnodor.twsgi.R;
import com.ralnodor.twsgi.menu.settings.LoginActivity;

import library.com.fommii.fmaudiolib.FMAudioHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ArticleTest extends AppTestBase {

    /**
     * Looks only inside the news tab's activity, where the article page lives.
     */
    private <T extends View> T find(int id) {
        return main.fgNews.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** Opens the n-th article (0-based) of the current issue's first version from list mode. */
    private void openArticle(int n) {
        startApp();
        waitFor("the current issue", () -> ((Button) find(R.id.btn_date)).getText().length() > 0);
        openFromListMode(n);
    }

    @Test
    public void loggedOutReaderSeesTheDescriptionAndALoginPromptThatOpensLogin() {
        openArticle(0);
        assertEquals("颱風新聞 第1則", text(R.id.txt_news_title));
        assertEquals("政治", text(R.id.txt_news_cate));
        assertEquals("2026年12月01日", text(R.id.txt_detail_year));
        assertEquals(View.GONE, find(R.id.linear_login).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.linear_unlogin).getVisibility());
        assertEquals("颱風相關報導的摘要（第1則）。", text(R.id.txt_news_unlogin_contant));
        assertEquals("您尚未登入，無法閱讀詳細資訊", text(R.id.txt_content));
        // Images stay hidden until the reader is logged in.
        assertEquals(View.GONE, find(R.id.list_images).getVisibility());
        click(find(R.id.btn_goLogin));
        // The login prompt starts LoginActivity, recorded by the application shadow.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Closing returns to list mode, whose expandable list is present again.
        click(find(R.id.btn_close));
        settle();
        assertNotNull(find(R.id.list_expand));
    }

    @Test
    public void onlyASubscriberReadsTheFullContent() throws Exception {
        logIn();
        openArticle(0);
        // Logged in but not a subscriber of this issue, so the gate stays, with a different
        // message.
        assertEquals(View.VISIBLE, find(R.id.linear_unlogin).getVisibility());
        assertEquals("您不為本期訂戶，無法瀏覽詳細內容！", text(R.id.txt_content));
        click(find(R.id.btn_close));
        settle();

        // From now on the server serves this account the full text.
        server.setSubscriber(Constants.TEST_ACCOUNT, true);
        // A second close leaves list mode for the page reader, where openFromListMode starts
        // again.
        click(find(R.id.btn_close));
        settle();
        // Reopened so the article is fetched again under the new subscription.
        openFromListMode(0);
        assertEquals(View.VISIBLE, find(R.id.linear_login).getVisibility());
        assertEquals(View.GONE, find(R.id.linear_unlogin).getVisibility());
        assertEquals("颱風相關報導的全文（第1則）。本文僅供訂戶閱讀。", text(R.id.txt_news_login_contant));
    }

    @Test
    public void afterALoginFromTheArticleImagesOpenInTheViewerWithPagesCaptionsZoomAndClose() throws Exception {
        openArticle(1);
        RecyclerView strip = find(R.id.list_images);
        assertEquals(View.GONE, strip.getVisibility());
        click(find(R.id.btn_goLogin));
        // Pausing and resuming around logIn plays out leaving for the login page and coming back;
        // the resumed article reloads with its images.
        controller.pause();
        logIn();
        controller.resume();
        settle();
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The second article has two images.
        assertEquals(2, strip.getAdapter().getItemCount());
        // Tapping the second thumbnail opens the viewer on it, so the counter reads 2/2.
        click(strip.getChildAt(1));
        settle();
        assertEquals(View.VISIBLE, find(R.id.frame_show_image).getVisibility());
        assertEquals("2/2", text(R.id.txt_show_pages));
        assertTrue(find(R.id.txt_show_pages).getWidth() > 0);
        assertEquals("第2則圖說2", text(R.id.txt_show_desc));
        // Next is hidden on the last image.
        assertEquals(View.GONE, find(R.id.btn_show_next).getVisibility());
        click(find(R.id.btn_show_prev));
        settle();
        assertEquals("1/2", text(R.id.txt_show_pages));
        assertEquals("第2則圖說1", text(R.id.txt_show_desc));

        androidx.viewpager.widget.ViewPager pager = find(R.id.item_show_pager);
        // A tap on the shown page brings up the zoom bar, while the large view stays hidden.
        click(pager.getChildAt(0));
        assertEquals(View.VISIBLE, find(R.id.linear_img_scale).getVisibility());
        assertEquals(View.GONE, find(R.id.linear_big_img).getVisibility());
        // The zoom control swaps the bar for the large image view.
        click(find(R.id.zoom_image));
        assertEquals(View.GONE, find(R.id.linear_img_scale).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.linear_big_img).getVisibility());
        // Close hides the whole viewer.
        click(find(R.id.btn_showImg_close));
        assertEquals(View.GONE, find(R.id.frame_show_image).getVisibility());
    }

    @Test
    public void shareSendsTheArticleUrlThroughTheChooser() {
        openArticle(1);
        click(find(R.id.btn_share));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which carries the article's URL under the server
        // domain.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The second article, opened as n = 1, has id 2 in its URL.
        assertEquals(Constants.API_DOMAIN + "news/2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveNeedsALoginThenSavesOnTheServerAndTheArticleIsInTheSavedTab() throws Exception {
        openArticle(1);
        // Without a stored token the save is refused with an alert, and the button stays
        // unselected.
        click(find(R.id.btn_savenews));
        idle();
        assertNotNull(alertWith("您尚未登入帳號, 無法使用該功能!"));
        assertFalse(find(R.id.btn_savenews).isSelected());

        // No reopening is needed: the login is stored before the second tap.
        logIn();
        click(find(R.id.btn_savenews));
        waitFor("the saved answer", () -> alertWith("儲存成功!") != null);
        assertTrue(find(R.id.btn_savenews).isSelected());
        showTab(1);
        ListView saved = main.fgSave.findViewById(R.id.list_save);
        // Waits for more than one row; the first row is the article just saved.
        waitFor("the saved list", () -> saved.getAdapter().getCount() > 1);
        assertEquals("選舉新聞 第2則", ((TextView) saved.getAdapter().getView(0, null, saved).findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void playPausesAndResumesTheArticleAudioAndLeavingPauses() {
        String url = Constants.API_DOMAIN + "audio/news1.mp3";
        // Registers a 60-second media entry for the article's audio URL, so Robolectric's media
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        openArticle(0);
        assertEquals(View.VISIBLE, find(R.id.linear_play).getVisibility());
        assertEquals(View.GONE, find(R.id.linear_noplay).getVisibility());
        // Each tap toggles play and pause on the shared audio handler.
        click(find(R.id.btn_play));
        assertTrue(FMAudioHandler.instance().isPlaying());
        click(find(R.id.btn_play));
        assertFalse(FMAudioHandler.instance().isPlaying());
        click(find(R.id.btn_play));
        assertTrue(FMAudioHandler.instance().isPlaying());
        // Closing the article pauses the audio.
        click(find(R.id.btn_close));
        settle();
        assertFalse(FMAudioHandler.instance().isPlaying());

        ExpandableListView list = find(R.id.list_expand);
        // Row 2 is the second article, which has no audio, so the play button is gone.
        clickRow(list, 2);
        settle();
        assertEquals(View.GONE, find(R.id.btn_play).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.linear_noplay).getVisibility());
    }
}
