/*
 * Shows one web page inside the app, taking its address from the fragment variable "url" that the
 * caller sets before pushing it. A progress dialog follows page loading through the WebViewClient
 * callbacks, and the close button pops the fragment.
 */
package com.ralnodor.twsgi.menu.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnodor.twsgi.Constants;
import com.ralnodor.twsgi.MyFragment;
import com.ralnodor.twsgi.R;

public class WebFragment extends MyFragment {
	private WebView web;
    private ProgressDialog progress;
	private Activity act = null;

	@Override
	protected void viewDidAppear(ViewGroup viewgroup) {
		super.viewDidAppear(viewgroup);

		fragmentBar.setVisibility(View.GONE);
		act = getFragmentActivity();

		
		viewgroup.findViewById(R.id.web_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentActivity().popFragment();
			}
		});

		// The variable must be set before this fragment appears; it is read again each time the
		// fragment appears.
		String strUrl = getVariable("url").toString();
		progress = Constants.ProgressDialog(act, "資料讀取中...請稍候");
		web = viewgroup.findViewById(R.id.web_content);
		// Initial scale 1, together with overview mode and a wide viewport, opens the page zoomed
		// out to fit its width.
		web.setInitialScale(1);
		final WebSettings s = web.getSettings();
		s.setJavaScriptEnabled(true); /// 啟用 JavaScript
		s.setSupportZoom(true); /// 支援縮放
		s.setBuiltInZoomControls(true); /// 出現 zoom bar
		s.setLoadWithOverviewMode(true);
		s.setUseWideViewPort(true);
		s.setAllowFileAccess(true);
		// Mixed-content mode exists only from Lollipop on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Shown each time a page load starts and cancelled in onPageFinished.
				progress.show();
			}

			@Override
			public void onPageFinished(final WebView view, String url) {
				progress.cancel();
			}

			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error) {
				// SSL errors go to WebViewClient's default handling, which cancels the load.
				super.onReceivedSslError(view, handler, error);
			}
		});

		Log.e("SHAWN", "strUrl = " + strUrl);
		// A URL ending in .pdf pops this fragment and passes the URL to an external viewer; the
		// popped page loads nothing.
		if (strUrl.endsWith(".pdf")) {
			getFragmentActivity().popFragment();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(strUrl), "application/pdf");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			act.startActivity(intent);
			return;
		}
		
		web.loadUrl(strUrl);
	}
}
