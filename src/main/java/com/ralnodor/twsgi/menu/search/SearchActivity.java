package com.ralnodor.twsgi.menu.search;

import android.os.Bundle;
import android.view.Window;

import com.fommii.android.framework.activity.FMFragmentActivity;
import com.ralnodor.twsgi.MainTabActivity;
import com.ralnodor.twsgi.R;

public class SearchActivity extends FMFragmentActivity {

    

    @Override
    protected void onPause() {
        
        super.onPause();
        MainTabActivity.instance().prevSelect = 2;

    }

    
    
    @Override
    protected void onResume() {
    	super.onResume();
        if(MainTabActivity.instance().isPopToRoot()){//點其他Tab回到根並清layout
			
        	
        	// Runs when another tab asked for the stack to be cleared. The flag is reset
        	// afterwards so the clearing happens only once per request.
        	popToRoot();
			MainTabActivity.instance().setPopToRoot(false);
		}

    	
    }
    
  //清至根堆疊
  	public void popToRoot()
  	{
  		popFragment();
  		// since we don't pop to root directly, we need to do the recursive
  		// call until we pop for all the back stack
  		if (getSupportFragmentManager().getBackStackEntryCount() - 1 > 1) {
  			popToRoot();
  		}
  	}
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        // Called before super.onCreate, because window features must be requested before any
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
    	MainTabActivity.instance().fgSearch = this;
        initWithRootFragment(new SearchFragment().initWithLayoutResourceId(R.layout.layout_search));
    }
}
