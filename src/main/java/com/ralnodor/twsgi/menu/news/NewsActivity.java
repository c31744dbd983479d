/*
 * Hosts the news tab's fragment stack: on creation it registers itself as MainTabActivity.fgNews
 * and roots the stack at a NewsFragment, and on pause it resets the tab's prevSelect to 0.
 */
package com.ralnodor.twsgi.menu.news;

import android.os.Bundle;
import android.view.Window;

import com.fommii.android.framework.activity.FMFragmentActivity;
import com.ralnodor.twsgi.MainTabActivity;
import com.ralnodor.twsgi.R;

public class NewsActivity extends FMFragmentActivity {
    public boolean isPopRoot = false;

    @Override
    protected void onPause() {
        super.onPause();
        MainTabActivity.instance().prevSelect = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so the feature is set before any content is installed.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // 設定連結到 MainTabActivity.fgNews
        MainTabActivity.instance().fgNews = this;
        // 顯示首頁
        initWithRootFragment(new NewsFragment().initWithLayoutResourceId(R.layout.layout_news));
    }
}
