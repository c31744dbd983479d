/*
 * Robolectric tests of the reading tab under main.fgRead cover its three sub-lists, the audio bar,
 * the playback notification and audio focus, all driving the shared MediaPlayerUtil singleton.
 * Before each test the singleton's media is closed and twelve audio files are registered with
 * ShadowMediaPlayer as 60-second clips, so every played item has a known length. DevicePlayer
 * makes a seek read as done at once, which the exact seek checks need. Tests open the list through
 * openReadTab, which logs in, shows tab 3 and waits for ten rows; playRow and advance then drive
 * playback on the main looper's clock.
 */
package com.ralnodor.twsgi.menu.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnodor.twsgi.AppTestBase;
import com.ralnodor.twsgi.Constants;
import com.ralnodor.twsgi.R;
import com.ralnodor.twsgi.service.MediaPlayerUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Every MediaPlayer created in these tests gets the DevicePlayer shadow in place of the stock one.
 */
@Config(shadows = ReadTabTest.DevicePlayer.class)
public class ReadTabTest extends AppTestBase {
    /** As a device's player does, the position reads as the seek's target at once. */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        /**
         * pendingSeek is the shadow's private field for a seek that has not finished, read here by
         * reflection. Any negative value falls back to the stock position, so a seek to 30000
         * reads as 30000 at once instead of after the simulated delay.
         */
        @Implementation
        @Override
        protected int getCurrentPosition() {
            int pendingSeek = ReflectionHelpers.getField(this, "pendingSeek");
            return pendingSeek >= 0 ? pendingSeek : super.getCurrentPosition();
        }
    }

    /**
     * This is the read list, set by openReadTab or directly by the first test. rows and row read
     * it, so it must be assigned before either is called.
     */
    private ListView list;

    @Before
    public void registerAudio() {
        // The singleton outlives a single test, so media left over from an earlier test is closed
        // before new files are registered.
        MediaPlayerUtil.getInstance().closeMedia();
        // Only odd ids get a file: 1, 3, …, 23, twelve in all, each 60000 ms long with no
        // preparation delay, so the clips play as soon as they are chosen.
        for (int id = 1; id <= 24; id += 2) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.API_DOMAIN + "audio/news" + id + ".mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    private <T extends View> T find(int id) {
        return main.fgRead.findViewById(id);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A text of the audio bar. */
    private String text(int id) {
        return text(find(R.id.audio_bar), id);
    }

    /**
     * Rows are counted without the footer. The loading row sits after the items, so a page of ten
     * has an adapter count of eleven.
     */
    private int rows() {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /**
     * The adapter builds a fresh view for the position, so rows scrolled out of sight can still be
     * checked.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * logIn runs before startApp, so the tab loads its list already logged in.
     */
    private void openReadTab() throws Exception {
        logIn();
        startApp();
        showTab(3);
        list = find(R.id.list_read);
        waitFor("the read list", () -> rows() == 10);
        settle();
    }

    private void playRow(int position) {
        // The position is passed as the id too, and no view is given. idle then runs the work the
        // click posted to start playback.
        list.performItemClick(null, position, position);
        idle();
    }

    /**
     * Moving the main looper's clock is what drives the player's progress and completion.
     * Advancing 61 seconds passes the end of a 60-second clip.
     */
    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void readingListsLoadAfterLoginPageAndShowEachSubTab() throws Exception {
        startApp();
        showTab(3);
        showTab(0);
        showTab(3);
        list = find(R.id.list_read);
        settle();
        // Shown while logged out, and shown again after a switch away and back, the list stays
        // empty.
        assertEquals(0, rows());
        logIn();
        // The login broadcast on its own, with no restart, makes the tab load its list.
        app.sendBroadcast(new Intent(Constants.kLoginSuccess));
        waitFor("the read list", () -> rows() == 10);
        assertTrue(find(R.id.btn_tab_read).isSelected());
        assertEquals("政治", text(row(0), R.id.txt_title));
        assertEquals("2026-12-01", text(row(0), R.id.txt_date));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.img_play).getVisibility());
        assertFalse(list.getAdapter().isEnabled(10)); // a tap on the loading row plays nothing
        // One swipe loads a second page of two items, for twelve rows. Three more swipes find no
        // third page.
        swipeUp(list);
        waitFor("the second page", () -> rows() == 12);
        for (int i = 0; i < 3; i++) swipeUp(list);
        assertEquals(12, rows());
        scrollToTop(list);
        // A refresh starts again from a single first page of ten.
        pullToRefresh(find(R.id.refresh_layout));
        waitFor("the refresh", () -> rows() == 10);

        click(find(R.id.btn_tab_person));
        waitFor("the person list", () -> rows() == 10);
        assertTrue(find(R.id.btn_tab_person).isSelected());
        assertFalse(find(R.id.btn_tab_read).isSelected());
        assertEquals("教育新聞 第5則", text(row(0), R.id.txt_title));
        assertEquals(View.GONE, row(1).findViewById(R.id.img_play).getVisibility());

        // The new-person sub-tab hides the list and shows expandable volumes; the first load
        // brings two volumes.
        click(find(R.id.btn_tab_new_person));
        ExpandableListView volumes = find(R.id.list_expand);
        waitFor("the new person volumes", () -> volumes.getExpandableListAdapter().getGroupCount() == 2);
        settle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, volumes.getVisibility());
        assertEquals("第1卷", text(volumes.getChildAt(0), R.id.txt_header_title));
        // Once volume 0 is open, position 5 is volume 1's header, so volume 0 has four page rows
        // at positions 1 to 4.
        clickRow(volumes, 0);
        assertEquals("p.13", text(volumes.getChildAt(1), R.id.txt_page));
        // This page has no play icon: it is INVISIBLE, which keeps its space in the row, and not
        // GONE.
        assertEquals(View.INVISIBLE, volumes.getChildAt(2).findViewById(R.id.img_play).getVisibility());
        clickRow(volumes, 5);
        assertTrue(volumes.isGroupExpanded(1));
        assertFalse(volumes.isGroupExpanded(0));
        View last = volumes.getChildAt(volumes.getChildCount() - 1);
        // Dragging the last row up to the top reaches the end of the list and loads a third
        // volume.
        drag(volumes, 100, last.getTop() + 5, 100, 5);
        waitFor("the last volume", () -> volumes.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals("第3卷", text(volumes.getExpandableListAdapter().getGroupView(2, false, null, volumes), R.id.txt_header_title));
    }

    @Test
    public void thePlayerPlaysAnItemSeeksChangesItemsAndStopsAfterTheLast() throws Exception {
        openReadTab();
        // Playing item 0 shows the audio bar with the clip's full length as the end time. Back
        // shows the dark icon while there is no earlier item.
        playRow(0);
        MediaPlayerUtil player = MediaPlayerUtil.getInstance();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, find(R.id.audio_bar).getVisibility());
        assertEquals(View.GONE, find(R.id.btn_max).getVisibility());
        assertEquals("颱風新聞 第1則", text(R.id.txt_title));
        assertEquals("政治", text(R.id.txt_subtitle));
        assertEquals("01:00", text(R.id.txt_endtime));
        assertEquals(R.mipmap.icon_playprevious_dark, shadowOf(find(R.id.btn_back).getBackground()).getCreatedFromResId());

        advance(20);
        int at = player.getCurrentTime();
        assertTrue(at >= 20000);
        // After 20 seconds, the start time shown may lag the player's position by up to one
        // second, so either 19 or 20 is accepted.
        assertTrue(text(R.id.txt_starttime).matches("00:(19|20)"));
        click(find(R.id.view_play));
        assertFalse(player.isPlaying());
        assertFalse(find(R.id.btn_play).isSelected());
        click(find(R.id.view_play));
        assertTrue(player.isPlaying());
        assertTrue(find(R.id.btn_play).isSelected());
        // Pausing and resuming keep the position unchanged.
        assertEquals(at, player.getCurrentTime());
        click(find(R.id.view_forward));
        idle();
        // Forward adds 15000 ms and previous takes it off again. The 100 ms tolerance allows for
        // clock movement between steps.
        assertEquals(at + 15000, player.getCurrentTime(), 100);
        click(find(R.id.view_previous));
        idle();
        assertEquals(at, player.getCurrentTime(), 100);

        SeekBar seek = find(R.id.seek_bar);
        // A drag as the seek bar reports it: start, progress from the finger, stop.
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seek).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(seek);
        // Starting a drag pauses playback. Progress is in milliseconds, so 30000 is 30 seconds,
        // and it is applied when the drag stops, which also resumes playback.
        assertFalse(player.isPlaying());
        seek.setProgress(30000);
        idle();
        seeking.onStopTrackingTouch(seek);
        idle();
        assertEquals(30000, player.getCurrentTime(), 100);
        assertTrue(player.isPlaying());

        click(find(R.id.view_next));
        // Next moves to the next item that has audio, article 3, and the back icon changes to its
        // light form; back returns to article 1.
        assertEquals("股市新聞 第3則", text(R.id.txt_title));
        assertEquals(R.mipmap.icon_playprevious, shadowOf(find(R.id.btn_back).getBackground()).getCreatedFromResId());
        click(find(R.id.view_back));
        assertEquals("颱風新聞 第1則", text(R.id.txt_title));

        // Minimising hides the bar and shows btn_max, and btn_max brings the bar back.
        click(find(R.id.btn_min));
        assertEquals(View.GONE, find(R.id.audio_bar).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.btn_max).getVisibility());
        click(find(R.id.btn_max));
        assertEquals(View.VISIBLE, find(R.id.audio_bar).getVisibility());

        // Past the clip's end, playback moves on to index 1 by itself and keeps playing.
        advance(61);
        assertEquals(1, player.getIndex());
        assertTrue(player.isPlaying());
        // Row 9 is the last item, so next shows its dark icon. When that clip ends, playback stops
        // and the bar hides.
        playRow(9);
        assertEquals(R.mipmap.icon_playnext_dark, shadowOf(find(R.id.btn_next).getBackground()).getCreatedFromResId());
        advance(61);
        assertFalse(player.isPlaying());
        assertEquals(View.GONE, find(R.id.audio_bar).getVisibility());
        playRow(0);
        assertEquals(View.VISIBLE, find(R.id.audio_bar).getVisibility());

        // A refresh, and a change of sub-tab, load the list anew: its last item is still the last.
        pullToRefresh(find(R.id.refresh_layout));
        waitFor("the refresh", () -> rows() == 10);
        // After each reload, row 9 must still be the player's last item, so its end stops playback
        // instead of moving on.
        playRow(9);
        advance(61);
        assertFalse(player.isPlaying());
        click(find(R.id.btn_tab_person));
        waitFor("the person list", () -> rows() == 10);
        click(find(R.id.btn_tab_read));
        waitFor("the read list", () -> rows() == 10);
        playRow(9);
        advance(61);
        assertFalse(player.isPlaying());
    }

    @Test
    public void theNotificationShowsTheItemAndItsButtonsDriveThePlayer() throws Exception {
        openReadTab();
        playRow(0);
        advance(2);
        AudioManager audio = main.fgRead.getReadFragment().getAudioManager();
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener()); // held while it plays
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the id R.string.app_name. Its big content view is
        // inflated with apply so its texts can be read.
        Notification shown = shadowOf(notifications).getNotification(R.string.app_name);
        View content = shown.bigContentView.apply(app, null);
        assertEquals("颱風新聞 第1則", text(content, R.id.txt_title));
        assertEquals("政治", text(content, R.id.txt_subtitle));

        MediaPlayerUtil player = MediaPlayerUtil.getInstance();
        // The stop action toggles playback: the first broadcast pauses, the second resumes.
        app.sendBroadcast(new Intent("stop"));
        idle();
        assertFalse(player.isPlaying());
        assertFalse(find(R.id.btn_play).isSelected());
        app.sendBroadcast(new Intent("stop"));
        idle();
        assertTrue(player.isPlaying());
        advance(2);
        // The next and last actions move between items as the bar's buttons do, and the
        // notification is reposted with the new title.
        app.sendBroadcast(new Intent("next"));
        idle();
        assertEquals("股市新聞 第3則", text(R.id.txt_title));
        assertEquals("股市新聞 第3則", text(shadowOf(notifications).getNotification(R.string.app_name).bigContentView.apply(app, null), R.id.txt_title));
        advance(2);
        app.sendBroadcast(new Intent("last"));
        idle();
        assertEquals("颱風新聞 第1則", text(R.id.txt_title));

        // Losing audio focus pauses the player, and the play button shows it as no longer
        // selected.
        main.getAudioFocusChange().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(player.isPlaying());
        assertFalse(find(R.id.btn_play).isSelected());

        // Cancelling the notification removes it and hides the audio bar.
        app.sendBroadcast(new Intent("notification_cancelled"));
        idle();
        assertNull(shadowOf(notifications).getNotification(R.string.app_name));
        assertEquals(View.GONE, find(R.id.audio_bar).getVisibility());
    }
}
