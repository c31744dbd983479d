/*
 * Hosts the saved-items screen: it hides the title bar, registers itself on the main tab activity
 * as fgSave, and roots a SaveFragment built from the save layout.
 */
package com.ralnodor.twsgi.menu.save;

import android.os.Bundle;
import android.view.Window;

import com.fommii.android.framework.activity.FMFragmentActivity;
import com.ralnodor.twsgi.MainTabActivity;
import com.ralnodor.twsgi.R;

public class SaveActivity extends FMFragmentActivity{

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving this screen sets the main tab's prevSelect to 1.
        MainTabActivity.instance().prevSelect = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        MainTabActivity.instance().fgSave = this;
        this.initWithRootFragment(new SaveFragment().initWithLayoutResourceId(R.layout.layout_save));
    }
}
