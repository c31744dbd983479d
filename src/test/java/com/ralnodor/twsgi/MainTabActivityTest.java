package com.ralnodor.twsgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

public class MainTabActivityTest extends AppTestBase {

    @Test
    public void startShowsFiveTabsEachRegisteredAndLeavingATabReturnsItToItsRoot() {
        startApp();
        assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
        for (int i = 4; i >= 0; i--) showTab(i);
        assertNotNull(main.fgNews);
        assertNotNull(main.fgSave);
        assertNotNull(main.fgSearch);
        assertNotNull(main.fgRead);
        assertNotNull(main.fgSettings);

        showTab(4);
        click(main.fgSettings.findViewById(R.id.linear_readme));
        idle();
        assertEquals(2, backStack(main.fgSettings));
        showTab(0);
        showTab(4);
        assertEquals(1, backStack(main.fgSettings));
    }

    private static int backStack(FragmentActivity activity) {
        return activity.getSupportFragmentManager().getBackStackEntryCount();
    }
}
