/*
 * Hosts the read tab. onCreate registers this activity in the MainTabActivity singleton and
 * installs ReadFragment with layout_read as the root fragment. onPause records 3 as prevSelect.
 */
package com.ralnodor.twsgi.menu.read;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.fommii.android.framework.activity.FMFragmentActivity;
import com.ralnodor.twsgi.MainTabActivity;
import com.ralnodor.twsgi.R;

public class ReadActivity extends FMFragmentActivity {

	@Override
	protected void onPause() {
		super.onPause();

		Log.e("Morgan", "onPause");

		MainTabActivity.instance().prevSelect = 3;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is set, so this comes ahead of
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		MainTabActivity.instance().fgRead = this;
		
		this.initWithRootFragment(new ReadFragment().initWithLayoutResourceId(R.layout.layout_read));
	}
	
	/**
	 * 取得目前現用 ReadFragment object
	 */
	public ReadFragment getReadFragment() {
		// Returns null when no fragment carries the "ReadFragment" tag or it is not visible, so
		// callers must check.
		ReadFragment fragment = (ReadFragment)this.getSupportFragmentManager().findFragmentByTag("ReadFragment");
		
		if (fragment != null && fragment.isVisible()) {
			return fragment;
		}
		
		return null;
	}

	public void refresh() {
		this.reloadCurrentFragment();
	}
}
