/*
 * Checks that starting the app creates five tabs and that each tab activity becomes reachable from
 * MainTabActivity. It also checks that leaving a tab and coming back pops that tab's fragment back
 * stack to the root entry.
 */
package com.ralnodor.twsgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

public class MainTabActivityTest extends AppTestBase {

    @Test
    public void startShowsFiveTabsEachRegisteredAndLeavingATabReturnsItToItsRoot() {
        startApp();
        assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
        // Showing the tabs from last to first creates every tab activity and ends on the news tab.
        for (int i = 4; i >= 0; i--) showTab(i);
        assertNotNull(main.fgNews);
        assertNotNull(main.fgSave);
        assertNotNull(main.fgSearch);
        assertNotNull(main.fgRead);
        assertNotNull(main.fgSettings);

        showTab(4);
        click(main.fgSettings.findViewById(R.id.linear_readme));
        idle();
        // The settings root plus the readme page.
        assertEquals(2, backStack(main.fgSettings));
        showTab(0);
        showTab(4);
        assertEquals(1, backStack(main.fgSettings));

        // Past the page reader: issue page, reader, list mode, article.
        showTab(0);
        waitFor("the current issue", () -> ((Button) main.fgNews.findViewById(R.id.btn_date)).getText().length() > 0);
        click(main.fgNews.findViewById(R.id.btn_goRead));
        settle();
        openFromListMode(0);
        assertEquals(4, backStack(main.fgNews));
        showTab(1);
        showTab(0);
        settle();
        // Coming back after another tab leaves only the root entry.
        assertEquals(1, backStack(main.fgNews));
        assertNotNull(main.fgNews.findViewById(R.id.btn_goRead));
        // The flag set by the tab switch has been consumed and cleared.
        assertFalse(main.isPopToRoot());
    }

    private static int backStack(FragmentActivity activity) {
        return activity.getSupportFragmentManager().getBackStackEntryCount();
    }
}
