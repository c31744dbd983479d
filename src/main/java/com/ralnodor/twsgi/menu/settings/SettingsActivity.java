/*
 * Hosts the settings page: it drops the title bar, registers itself as MainTabActivity's
 * fgSettings, and installs a SettingsFragment built on layout_settings as the root fragment.
 */
package com.ralnodor.twsgi.menu.settings;

import android.os.Bundle;
import android.view.Window;

import com.fommii.android.framework.activity.FMFragmentActivity;
import com.ralnodor.twsgi.MainTabActivity;
import com.ralnodor.twsgi.R;

public class SettingsActivity extends FMFragmentActivity
{

	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        MainTabActivity.instance().fgSettings = this;
        
        initWithRootFragment(new SettingsFragment().initWithLayoutResourceId(R.layout.layout_settings));
    }
    
}
