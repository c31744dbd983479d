/*
 * Builds the five-tab main screen and lets other code reach it through a static reference set in
 * onCreate. Each tab's indicator gets its own click listener. Tapping a different tab first sets
 * popToRoot and then switches, so the tab shown next can see the flag and return to its root page.
 * The audio focus listener pauses the shared media player on a lasting or brief loss of focus and
 * updates the reader's audio bar.
 */
package com.ralnodor.twsgi;

import android.app.TabActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.ralnodor.twsgi.menu.news.NewsActivity;
import com.ralnodor.twsgi.menu.read.ReadActivity;
import com.ralnodor.twsgi.menu.save.SaveActivity;
import com.ralnodor.twsgi.menu.search.SearchActivity;
import com.ralnodor.twsgi.menu.settings.SettingsActivity;
import com.ralnodor.twsgi.service.MediaPlayerUtil;

/**
 * The launcher: five tabs, each hosting its tab activity. Changing tab sends the tab shown next
 * back to its root page.
 */
public class MainTabActivity extends TabActivity {
    /**
     * Assigned at the start of onCreate and never cleared in this class.
     */
    private static MainTabActivity mainTabActivity = null;

    /**
     * Nothing in this class assigns these; each stays null until set from outside.
     */
    public NewsActivity fgNews = null;
    public SaveActivity fgSave = null;
    public SearchActivity fgSearch = null;
    public ReadActivity fgRead = null;
    public SettingsActivity fgSettings = null;
    public int prevSelect = 0;
    private boolean popToRoot = false;

    private final AudioManager.OnAudioFocusChangeListener audioFocusChange = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A loss that only asks for ducking leaves playback as it is.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                MediaPlayerUtil.getInstance().pauseAudio();
                // The audio bar and the notification follow, as after the notification's stop.
                if (fgRead != null) fgRead.getReadFragment().updateUIByRemoteView(false);
            }
        }
    };

    public static MainTabActivity instance() {
        return mainTabActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mainTabActivity = this;
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();
        addTab(tabHost, "news", "新聞", NewsActivity.class);
        addTab(tabHost, "save", "收藏", SaveActivity.class);
        addTab(tabHost, "search", "搜尋", SearchActivity.class);
        addTab(tabHost, "read", "閱讀", ReadActivity.class);
        addTab(tabHost, "settings", "設定", SettingsActivity.class);
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            final int tab = i;
            // Replaces the indicator's own click handling, so every tab change by touch passes
            // through here.
            tabHost.getTabWidget().getChildTabViewAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab already shown neither switches nor sets popToRoot, so its
                    // current page stays.
                    if (getTabHost().getCurrentTab() == tab) return;
                    // Set before the switch, so the tab shown next goes back to its root page.
                    setPopToRoot(true);
                    getTabHost().setCurrentTab(tab);
                }
            });
        }
    }

    private void addTab(TabHost tabHost, String tag, String label, Class<?> activity) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(label).setContent(new Intent(this, activity)));
    }

    public boolean isPopToRoot() {
        return popToRoot;
    }

    public void setPopToRoot(boolean popToRoot) {
        this.popToRoot = popToRoot;
    }

    /**
     * One listener instance, so the same object can be passed when requesting and abandoning
     * focus.
     */
    public AudioManager.OnAudioFocusChangeListener getAudioFocusChange() {
        return audioFocusChange;
    }
}
