/*
 * On each appearance, re-verifies a local login with the server once the account check has
 * finished, logging out with an alert if rejected, then pops one page while a return to root is
 * pending.
 */
package com.ralnodor.twsgi;

import android.view.ViewGroup;

import com.fommii.android.framework.ui.FMFragment;

public class MyFragment extends FMFragment {
	@Override
	protected void viewDidAppear(ViewGroup rootView) {
		super.viewDidAppear(rootView);

		if(AccountManager.isLogin(this.getActivity())) {
			if (AccountManager.instance().isCheckFinished) {
				AccountManager.instance().checkLogin2Server(this.getActivity(), new AccountManager.AccountManagerCallback() {
					@Override
					public void onIsLogin(boolean logined) {
						if (logined != true) {
							AccountManager.instance().doLogout(getActivity());
							Constants.ErrorAlertDialog(getActivity(), "提示", "你的帳號已被登出", "確定", null, null, null).show();
						}
					}
				});
			}
		}

		// 需要回到根頁面時, 逐頁 pop 直到只剩根頁面
		if(MainTabActivity.instance().isPopToRoot() == true) {
			this.getFragmentActivity().popFragment();
			// The count is read after the pop, and at one entry or fewer the flag is cleared so
			// later appearances stop popping.
			if(this.getFragmentActivity().getSupportFragmentManager().getBackStackEntryCount() <= 1) {
				MainTabActivity.instance().setPopToRoot(false);
			}
		}
	}
}
