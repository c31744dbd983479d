// Stand-in for the framework's FMFragmentActivity: a stack of FMFragment pages in the content
// area, each added under its class's simple name; the page on top is told when it appears and
// disappears.
package com.fommii.android.framework.activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fommii.android.framework.ui.FMFragment;

public class FMFragmentActivity extends FragmentActivity {
    private boolean appearing = false;
    private boolean popAfterAppear = false;

    public void initWithRootFragment(FMFragment fragment) {
        String tag = fragment.getClass().getSimpleName();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, tag).addToBackStack(tag).commit();
    }

    public void pushFragment(FMFragment fragment, boolean animated) {
        FragmentManager manager = getSupportFragmentManager();
        disappear();
        String tag = fragment.getClass().getSimpleName();
        manager.beginTransaction().replace(android.R.id.content, fragment, tag).addToBackStack(tag).commit();
        manager.executePendingTransactions();
        appear();
    }

    /**
     * Takes the top page off at once; the root page stays. Asked by the page that is appearing,
     * it waits until that page's viewDidAppear has returned.
     */
    public void popFragment() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() <= 1) return;
        if (appearing) {
            popAfterAppear = true;
            return;
        }
        disappear();
        manager.popBackStackImmediate();
        appear();
    }

    public void reloadCurrentFragment() {
        FMFragment top = currentFragment();
        if (top == null) return;
        disappear();
        getSupportFragmentManager().beginTransaction().detach(top).commitNow();
        getSupportFragmentManager().beginTransaction().attach(top).commitNow();
        appear();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        appear();
    }

    @Override
    protected void onPause() {
        disappear();
        super.onPause();
    }

    private FMFragment currentFragment() {
        return (FMFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void appear() {
        FMFragment top = currentFragment();
        if (top == null) return;
        appearing = true;
        try {
            top.dispatchAppear(true);
        } finally {
            appearing = false;
        }
        if (popAfterAppear) {
            popAfterAppear = false;
            popFragment();
        }
    }

    private void disappear() {
        FMFragment top = currentFragment();
        if (top != null) top.dispatchAppear(false);
    }
}
